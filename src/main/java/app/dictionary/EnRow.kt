package app.dictionary

/** One row with part of speech, phonetic and an example. */
data class EnRow(val pos: String?, val phonetic: String?, val example: String?)
