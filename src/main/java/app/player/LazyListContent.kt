/*
 * Supplies the body of a lazy list: when invoked with a LazyListScope, it adds one item for each
 * entry in items and draws each one with a CueListItem. Every constructor argument is passed
 * through to that CueListItem unchanged.
 */
package app.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.captions.CaptionState

class LazyListContent(
  val items: List<Any>,
  val playingIndex: Int,
  val reversed: Boolean,
  val itemState: PlayerViewModel,
  val label: String,
  val maxWidth: Int,
  val captionState: CaptionState,
  val tags: Set<Any>,
  val highlighted: IntRange?,
  val fontFamily: FontFamily,
  val playingStyle: TextStyle,
  val otherStyle: TextStyle,
  val onCueClick: Function1<*, *>,
) : (LazyListScope) -> Unit {
  /**
   * A new CueListItem is built for every item that is composed, not shared across items. It is
   * then called with the item scope and that item's index.
   */
  override fun invoke(lazyListScope: LazyListScope) {
    // Each item is keyed by its place in the list.
    val identity = { index: Int -> index }
    // The list length always comes from items.size; playingIndex is only handed to
    // CueListItem.
    lazyListScope.items(
      count = items.size,
      key = identity,
      itemContent = { index ->
        CueListItem(
          items,
          playingIndex,
          reversed,
          itemState,
          label,
          maxWidth,
          captionState,
          tags,
          highlighted,
          fontFamily,
          playingStyle,
          otherStyle,
          onCueClick,
        ).invoke(this, index)
      },
    )
  }
}
