package app.dictionary

/**
 * One phrase of a sentence, with its part of speech and meaningFa.
 */
data class SentencePhrase(val text: String, val kind: PartOfSpeech, val meaningFa: String)
