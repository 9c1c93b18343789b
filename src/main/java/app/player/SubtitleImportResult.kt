package app.player

/** The outcome of a subtitle file import: its cue count and whether it reads as Persian. */
data class SubtitleImportResult(val lines: Int, val persian: Boolean)
