/*
 * Holds one looked-up word with its part of speech, pronunciation, translations and example.
 */
package app.dictionary

data class DictionaryEntry(
    val word: String,
    val pos: String?,
    val phonetic: String?,
    val main: String,
    val alts: List<String>,
    val example: String?,
)
