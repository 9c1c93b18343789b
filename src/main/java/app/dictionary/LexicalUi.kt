package app.dictionary

/**
 * Everything the UI needs to render one lookup.
 *
 * @property headword the looked-up word or phrase.
 * @property isPhrase true when [headword] is a phrase.
 * @property entry the stored entry, or `null` when there is none.
 * @property aiBlocked why the AI part is unavailable, or `null`.
 * @property explain what the explain action works with.
 * @property save what the bottom bar offers to do with the word.
 * @property saveError the last save failure's message, or `null`.
 */
data class LexicalUi(
    val headword: String,
    val isPhrase: Boolean,
    val entry: LexicalEntry?,
    val aiBlocked: ExplainState?,
    val explain: ExplainState,
    val save: SaveAction,
    val saveError: String?,
) {
    /** Without [aiBlocked] and without [saveError]. */
    constructor(
        headword: String,
        isPhrase: Boolean,
        entry: LexicalEntry?,
        explain: ExplainState,
        save: SaveAction,
    ) : this(headword, isPhrase, entry, aiBlocked = null, explain, save, saveError = null)
}
