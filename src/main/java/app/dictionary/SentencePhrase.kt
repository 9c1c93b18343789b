package app.dictionary

/**
 * One phrase of a sentence, with its phrase type and meaningFa.
 */
data class SentencePhrase(val text: String, val kind: PhraseType, val meaningFa: String)
