package app.dictionary

/**
 * Sentence analysis carrying a translation, phrase chips and the savingAll flag.
 */
data class Ready(
  val translation: String,
  val chips: List<ChipUi>,
  val savingAll: Boolean,
) : SentenceAnalysis
