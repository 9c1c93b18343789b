package app.dictionary

/**
 * Resume kind carrying a translation, part-of-speech chips and the savingAll flag.
 */
data class Ready(
  val translation: String,
  val chips: List<ChipUi>,
  val savingAll: Boolean,
) : ResumeKind
