package app.dictionary

/** One row with a headword, part of speech, phonetic and translation. */
data class FaRow(val headword: String, val pos: String?, val phonetic: String?, val translation: String)
