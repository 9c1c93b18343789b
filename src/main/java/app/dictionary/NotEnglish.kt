package app.dictionary

/** The looked-up text is not English. */
data class NotEnglish(val echo: String) : ContentState
