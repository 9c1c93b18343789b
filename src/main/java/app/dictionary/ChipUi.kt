package app.dictionary

/**
 * Pairs a phrase with its display status and an own flag.
 */
data class ChipUi(
    val phrase: SentencePhrase,
    val status: ChipStatus,
    val own: Boolean
)
