/*
 * Content state after a save, keeping card ids and the prior state.
 */
package app.dictionary

data class SavedState(
  val label: String,
  val fa: String,
  val isEnglishLabel: Boolean,
  val cardIds: List<*>,
  val previous: ContentState,
) : ContentState
