/*
 * Draws the live caption lines by building a LiveCaptionLayout from the controller, style and
 * saved words and running it inside BoxWithConstraints, which hands the layout the available size.
 * The measurer, text cache, held flag and text style are remembered across recompositions, while
 * the layout object itself is rebuilt on every recomposition.
 */
package app.captions

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import app.dictionary.Dictionary
import app.playback.SubtitleColor
import app.playback.SubtitleStyle
import app.player.LiveCaptionLayout
import app.player.TextCache

/** The live captions under the picture: the last two lines of heard words ([LiveCaptionLayout]), words tappable when [enabled]. */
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
    color: SubtitleColor,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val cache = remember { TextCache() }
    val held = remember { mutableStateOf(false) }
    // Rebuilt only when size, font or bold changes; for example, size 18 with bold true gives an
    // 18 sp bold style.
    val style = remember(size, font, bold) {
        TextStyle(fontSize = size.sp, fontFamily = font, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
    // held is remembered outside the layout, so a value the layout sets in it persists even though
    // the layout is recreated on each recomposition.
    val layout = LiveCaptionLayout(density, SubtitleStyle.Shadow, cache, captioner, style, measurer, null, held, size, savedWords,
        enabled, onPick, false, color)
    BoxWithConstraints(modifier) { layout.invoke(this) }
}
