/*
 * Holds one card's id, word, box name and nullable next-review value.
 */
package app.dictionary

data class BoxCard(
    val id: String,
    val word: String,
    val box: String,
    val nextReview: String?
)
