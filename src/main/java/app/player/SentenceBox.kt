/*
 * Fills a constrained box with a scrolling column of cue rows. It sets the column's vertical
 * padding from the box height and wraps all the display inputs in one LazyListContent that
 * supplies the rows. That content and the caller's LazyListState go to LazyColumn, so the scroll
 * position is held outside this class.
 */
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
  val listState: LazyListState,
  val cues: List<Any>,
  val playingIndex: Int,
  val expanded: Boolean,
  val state: PlayerViewModel,
  val options: CaptionState,
  val maxWidth: Int,
  val tags: Set<Any>,
  val highlighted: IntRange?,
  val fontFamily: FontFamily,
  val playingStyle: TextStyle,
  val otherStyle: TextStyle,
  val title: String,
  val onCueClick: Function1<*, *>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
    // Padding is 32% of the box height above and 55% below. For example, in a 1000dp box the first
    // row starts 320dp down, and the last row can scroll up until 550dp of space remains beneath
    // it.
    val spec =
      PaddingValues(
        top = boxWithConstraintsScope.maxHeight * 0.32f,
        bottom = boxWithConstraintsScope.maxHeight * 0.55f,
      )
    val fillElement = Modifier.fillMaxSize()
    // The content is rebuilt only when one of these keys changes. listState is not a key because
    // it goes straight to LazyColumn. Note that expanded fills LazyListContent's reversed slot.
    val cached = remember(
      cues,
      playingIndex,
      expanded,
      state,
      options,
      maxWidth,
      tags,
      highlighted,
      fontFamily,
      playingStyle,
      otherStyle,
      onCueClick,
      title,
    ) {
      LazyListContent(
        cues,
        playingIndex,
        expanded,
        state,
        title,
        maxWidth,
        options,
        tags,
        highlighted,
        fontFamily,
        playingStyle,
        otherStyle,
        onCueClick,
      )
    }

    LazyColumn(fillElement, listState, spec, content = cached)
  }
}
