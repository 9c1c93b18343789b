package app.player

import androidx.compose.foundation.lazy.LazyListScope
import app.compose.lambdas.IdentityLambda
import app.compose.lambdas.ItemKeyLambda
import app.ui.ContentTypeLambda

class LazyListContent(
  val items: List<Any>,
  val count: Int,
  val reversed: Boolean,
  val itemState: CaptionViewModel,
  val label: String,
  val columns: Int,
  val colorScheme: CaptionState,
  val tags: Set<Any>,
  val hyphenation: b4.d_2?,
  val fontFamily: W3.f_2,
  val textStyle: P0.P_2,
  val padding: P0.P_2,
  val itemBuilder: Function1<*, *>,
) : (LazyListScope) -> Unit {
  override fun invoke(lazyListScope: LazyListScope) {
    // A fresh identity lambda is made on each invoke and wrapped with items to produce each item's
    // key.
    val identity = IdentityLambda(1)
    // The list length always comes from items.size; the separate count is only handed to
    // CueListItem.
    lazyListScope.items(
      count = items.size,
      key = ItemKeyLambda(6, identity, items),
      contentType = ContentTypeLambda(4, items),
      itemContent =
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
        ),
    )
  }
}
