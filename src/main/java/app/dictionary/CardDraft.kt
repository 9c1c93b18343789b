package app.dictionary

/**
 * Draft of a card to be saved.
 */
data class CardDraft(
    val word: String,
    val type: String,
    val translation: String,
    val pos: String? = null,
    val phonetic: String? = null,
    val contextSentence: String?,
    val aiContextualMeaning: String?,
    val scene: SceneRef?,
)
