/*
 * Renders one transcript row as a function object bound to the list's data. invoke takes the lazy
 * item scope and an index, reads the Cue at that index, and draws its text in the playing style
 * when the index matches playingIndex. A tap passes the Cue to the stored handler.
 */
package app.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.captions.CaptionState
import app.matroska.Cue

/**
 * One line of the transcript list: the cue at the item's index, in [playingStyle] while it plays and in
 * [otherStyle] otherwise; a tap hands the cue to [onCueClick].
 */
class CueListItem(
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
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // Items are held as Any, so a non-Cue entry at this index throws ClassCastException.
    val cue = items[index] as Cue
    // The cast is unchecked, so a handler taking some other parameter type fails only when the row
    // is tapped, not here.
    @Suppress("UNCHECKED_CAST")
    val onTap = onCueClick as (Cue) -> Any?
    Text(
      cue.text,
      Modifier.fillMaxWidth().clickable { onTap(cue) }.padding(horizontal = 16.dp, vertical = 6.dp),
      fontFamily = fontFamily,
      style = if (index == playingIndex) playingStyle else otherStyle,
    )
  }
}
