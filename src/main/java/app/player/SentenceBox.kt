package app.player

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.captions.CaptionState

class SentenceBox(
  val modifier: LazyListState,
  val sentences: List<Any>,
  val sentenceCount: Int,
  val expanded: Boolean,
  val state: PlayerViewModel,
  val options: CaptionState,
  val maxWidth: Int,
  val tags: Set<Any>,
  val hyphenation: IntRange?,
  val fontFamily: FontFamily,
  val textStyle: TextStyle,
  val padding: TextStyle,
  val title: String,
  val itemBuilder: Function1<*, *>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
    // Top padding is 32% and bottom padding 55% of the box height, so the first and last items can
    // scroll well inside the box. Example: 600dp height gives 192dp top and 330dp bottom.
    val spec =
      PaddingValues(
        top = boxWithConstraintsScope.maxHeight * 0.32f,
        bottom = boxWithConstraintsScope.maxHeight * 0.55f,
      )
    val fillElement = Modifier.fillMaxSize()
    val items = sentences
    val count = sentenceCount
    val reversedFlag = expanded
    val label = title
    val cardState = state
    val optionState = options
    val maximumWidth = maxWidth
    val contentTags = tags
    val colorsScheme = hyphenation
    val font = fontFamily
    val style = textStyle
    val pad = padding
    val itemContent = itemBuilder
    // Keyed on every captured value, so the list content is rebuilt only when one of them changes.
    val cached = remember(
      items,
      count,
      reversedFlag,
      cardState,
      optionState,
      maximumWidth,
      contentTags,
      colorsScheme,
      font,
      style,
      pad,
      itemContent,
      label,
    ) {
      // Arguments follow LazyListContent's constructor order: maximumWidth fills its columns slot
      // and optionState its colorScheme slot.
      LazyListContent(
        items,
        count,
        reversedFlag,
        cardState,
        label,
        maximumWidth,
        optionState,
        contentTags,
        colorsScheme,
        font,
        style,
        pad,
        itemContent,
      )
    }

    // fillElement is the modifier, and the property named modifier is the LazyListState, passed in
    // LazyColumn's state position.
    LazyColumn(fillElement, modifier, spec, content = cached)
  }
}
