/*
 * Fixed colours for marking the picked word and the subtitle font families; the highlight fill is
 * the border's RGB at alpha 0x40.
 */
package theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** The picked word's highlight in a subtitle line. */
val SelectedWordBackground = Color(0x40F2B84B)
val SelectedWordBorder = Color(0xFFF2B84B)

/** The subtitle fonts: no subtitle font is bundled, so both are the default family. */
val SubtitleFontFamily: FontFamily = FontFamily.Default
val StyledTextFontFamily: FontFamily = FontFamily.Default
