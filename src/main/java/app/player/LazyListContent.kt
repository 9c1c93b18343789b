package app.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.captions.CaptionState

class LazyListContent(
  val items: List<Any>,
  val count: Int,
  val reversed: Boolean,
  val itemState: PlayerViewModel,
  val label: String,
  val columns: Int,
  val colorScheme: CaptionState,
  val tags: Set<Any>,
  val hyphenation: IntRange?,
  val fontFamily: FontFamily,
  val textStyle: TextStyle,
  val padding: TextStyle,
  val itemBuilder: Function1<*, *>,
) : (LazyListScope) -> Unit {
  override fun invoke(lazyListScope: LazyListScope) {
    // Each item is keyed by its place in the list.
    val identity = { index: Int -> index }
    // The list length always comes from items.size; the separate count is only handed to
    // CueListItem.
    lazyListScope.items(
      count = items.size,
      key = identity,
      itemContent = { index ->
        CueListItem(
          items,
          count,
          reversed,
          itemState,
          label,
          columns,
          colorScheme,
          tags,
          hyphenation,
          fontFamily,
          textStyle,
          padding,
          itemBuilder,
        ).invoke(this, index)
      },
    )
  }
}
