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
 * One line of the transcript list: the cue at the item's index, in [textStyle] while it plays ([count] is the
 * playing index) and in [padding] otherwise; a tap hands the cue to [itemBuilder].
 */
class CueListItem(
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
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val cue = items[index] as Cue
    @Suppress("UNCHECKED_CAST")
    val onTap = itemBuilder as (Cue) -> Any?
    Text(
      cue.text,
      Modifier.fillMaxWidth().clickable { onTap(cue) }.padding(horizontal = 16.dp, vertical = 6.dp),
      fontFamily = fontFamily,
      style = if (index == count) textStyle else padding,
    )
  }
}
