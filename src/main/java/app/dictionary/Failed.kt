package app.dictionary

/** A lookup that failed. */
data class Failed(val echo: String, val offline: Boolean) : ContentState
