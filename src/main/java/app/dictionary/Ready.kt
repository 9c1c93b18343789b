package app.dictionary

/**
 * Resume kind carrying a translation, part-of-speech chips and the savingAll flag.
 */
internal data class Ready(
  val translation: String,
  val chips: List<PartOfSpeech>,
  val savingAll: Boolean,
) : ResumeKind
