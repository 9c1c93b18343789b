package app.dictionary

/**
 * Sentence analysis with word list and selection; entry may be null before loading.
 */
data class Quota(
  val words: List<String>,
  val selected: String?,
  val entry: DictionaryEntry?,
  val saved: Boolean,
) : SentenceAnalysis
