package app.captions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import app.dictionary.Dictionary
import app.playback.Placement

/**
 * The live captions under the video: the heard words, then the words still being recognised.
 * Word picking on them ([onPick]) comes with the dictionary (issue 8).
 */
@Composable
fun LiveCaptionLines(
    captioner: CaptionController,
    size: Int,
    font: FontFamily,
    savedWords: Set<String>,
    bold: Boolean,
    dictionary: Dictionary,
    onPick: (String, Int, Int, Offset) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    colors: Placement,
) {
    val words = captioner.pendingItems.value + captioner.pendingCount.value
    if (words.isEmpty()) return
    Text(
        words.joinToString(" "),
        modifier,
        maxLines = 2,
        style = TextStyle(
            color = Color(colors.argb),
            fontSize = size.sp,
            fontFamily = font,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        ),
    )
}
