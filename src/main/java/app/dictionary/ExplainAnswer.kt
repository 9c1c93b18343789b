/*
 * Carries an explained phrase: its translation, PhraseType, main and other meanings, example.
 */
package app.dictionary

data class ExplainAnswer(
    val translation: String,
    val kind: PhraseType?,
    val meaning: String,
    val otherMeanings: List<String>,
    val example: String?,
)
