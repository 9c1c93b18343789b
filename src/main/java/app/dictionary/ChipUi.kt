package app.dictionary

/**
 * Pairs a phrase with its display status and whether it is the selected text itself.
 */
data class ChipUi(
    val phrase: SentencePhrase,
    val status: ChipStatus,
    val isSelection: Boolean
)
