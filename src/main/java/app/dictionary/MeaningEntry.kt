/*
 * A ready MeaningState carrying a meaning, alternatives and an optional example, printed as Ready.
 */
package app.dictionary

data class MeaningEntry(
    val meaning: String,
    val others: List<String>,
    val example: String?,
) : MeaningState {
    override fun toString(): String = "Ready(meaning=$meaning, others=$others, example=$example)"
}
