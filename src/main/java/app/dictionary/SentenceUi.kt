/*
 * Immutable UI state: sentence text, truncation, analysis, login prompt and optional save error.
 */
package app.dictionary

data class SentenceUi(
    val text: String,
    val truncated: Boolean,
    val state: SentenceAnalysis,
    val askLogin: Boolean,
    val saveError: String?,
) {
    /**
     * Defaults askLogin to false and saveError to null.
     */
    constructor(text: String, truncated: Boolean, state: SentenceAnalysis) : this(text, truncated, state, false, null)
}
