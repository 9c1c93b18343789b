package app.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dictionary.Dictionary
import app.playback.OverflowMode
import app.playback.Placement

/** How the subtitle lines look: the settings' size, the font, bold or not, and the text colour. */
class SubtitleLook(val settings: SubtitleSettings, val font: State<FontFamily>, val bold: Boolean, val colors: Placement)

/** The playing subtitle line. Word picking on it ([onWord]) comes with the dictionary (issue 8). */
@Composable
fun InteractiveSubtitle(
    text: String,
    size: Int,
    font: FontFamily,
    savedWords: Set<String>,
    bold: Boolean,
    dictionary: Dictionary,
    onWord: (Int, Int, Offset) -> Unit,
    enabled: Boolean,
    colors: Placement,
) {
    // A tap picks one word, a drag across words a phrase, a hold the whole line (first to last word).
    SuggestionBar(
        text, size, OverflowMode.Shadow, savedWords, enabled, null, { _, index, _ -> onWord(index, index, Offset.Zero) },
        Modifier.padding(horizontal = 8.dp), scrollable = false, style2 = subtitleStyle(size, font, bold, colors),
        placementColor = colors, onSelect = { _, _, range -> onWord(range.first, range.last, Offset.Zero) },
    )
}

/** The second (Persian) subtitle line, above the playing one. */
@Composable
fun SecondarySubtitle(text: String, size: Int, font: FontFamily, savedWords: Set<String>?, colors: Placement) {
    Text(text, style = subtitleStyle((size * 0.82f).toInt(), font, false, colors))
}

private fun subtitleStyle(size: Int, font: FontFamily, bold: Boolean, colors: Placement) = TextStyle(
    color = Color(colors.argb),
    fontSize = size.sp,
    fontFamily = font,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    textAlign = TextAlign.Center,
)
