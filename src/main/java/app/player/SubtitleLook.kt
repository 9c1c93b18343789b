/*
 * Draws the subtitle lines over the player: the playing line as a word picker that takes touches,
 * and the Persian second line as plain text. One private helper styles both, so their colour, font
 * and centring match. SubtitleLook only bundles the settings a caller passes down to these
 * composables.
 */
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
import app.playback.SubtitleColor
import app.playback.SubtitleStyle

/** How the subtitle lines look: the settings' size, the font, bold or not, and the text colour. */
class SubtitleLook(val settings: SubtitleSettings, val font: State<FontFamily>, val bold: Boolean, val color: SubtitleColor)

/** The playing subtitle line; a picked word, phrase or whole line goes to [onWord]. */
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
    color: SubtitleColor,
) {
    // A tap picks one word, a drag across words a phrase, a hold the whole line (first to last word).
    WordPicker(
        text, size, SubtitleStyle.Shadow, savedWords, enabled, null, { _, index, _ -> onWord(index, index, Offset.Zero) },
        Modifier.padding(horizontal = 8.dp), scrollable = false, textStyle = subtitleStyle(size, font, bold, color),
        color = color, onSelect = { _, _, range -> onWord(range.first, range.last, Offset.Zero) },
    )
}

/** The second (Persian) subtitle line, above the playing one. */
@Composable
fun SecondarySubtitle(text: String, size: Int, font: FontFamily, savedWords: Set<String>?, color: SubtitleColor) {
    // The second line is drawn at 82% of the main size, cut to whole sp, and is never bold. For
    // example, size 20 gives 16.4, which becomes 16.
    Text(text, style = subtitleStyle((size * 0.82f).toInt(), font, false, color))
}

/**
 * Builds the shared text style. The subtitle colour's argb value becomes a Compose Color, the size
 * is taken as sp so it follows the system font scale, and text is centred.
 */
private fun subtitleStyle(size: Int, font: FontFamily, bold: Boolean, color: SubtitleColor) = TextStyle(
    color = Color(color.argb),
    fontSize = size.sp,
    fontFamily = font,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    textAlign = TextAlign.Center,
)
