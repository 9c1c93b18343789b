package app.dictionary

/** The word is already in the box, with its [status]. */
data class InBox(val status: LeitnerStatus) : SaveAction
