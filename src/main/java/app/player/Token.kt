package app.player

/**
 * A word with its index, its row and its text.
 */
data class Token(
  val index: Int,
  val row: Int,
  val text: String,
)
