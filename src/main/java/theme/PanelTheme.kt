/*
 * Holds the dictionary panel's look. AppColors has 26 colour roles, which DefaultAppColors fills
 * from AppTheme's palette plus fixed colours for the success, warning, info and special roles.
 * AppType, Radii, Sizes and Spacing hold fixed text styles and dp measures. All are top-level
 * values or objects, built once on first access and shared.
 */
package theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppTheme

/** The dictionary panel's colours. */
class AppColors(
    val surface: Color, val surfaceVariant: Color, val surfaceHighlight: Color,
    val border: Color, val borderHighlight: Color, val handle: Color, val skeleton: Color,
    val textPrimary: Color, val textSecondary: Color, val textTertiary: Color,
    val accent: Color, val accentMuted: Color, val onAccent: Color,
    val success: Color, val successContainer: Color,
    val warning: Color, val warningContainer: Color, val warningBorder: Color,
    val info: Color, val infoContainer: Color, val infoBorder: Color,
    val special: Color, val specialContainer: Color, val specialBorder: Color,
    val phraseBackground: Color, val phraseBorder: Color,
)

/** The panel in the app's dark palette ([AppTheme.colors]). */
val DefaultAppColors = AppTheme.colors.run {
    /**
     * The arguments are positional and must follow the constructor's order. surfaceHighlight takes
     * accentContainer, borderHighlight the accent at 0.5 alpha, and handle the outline. skeleton
     * and phraseBackground both take surfaceVariant, textTertiary takes textMuted, and accentMuted
     * the accent at 0.45 alpha. The ten fixed colours ignore AppTheme.
     */
    AppColors(
        surface, surfaceVariant, accentContainer,
        outlineVariant, accent.copy(alpha = 0.5f), outline, surfaceVariant,
        textPrimary, textSecondary, textMuted,
        accent, accent.copy(alpha = 0.45f), onAccent,
        Color(0xFF5BC98B), Color(0xFF1C3527),
        Color(0xFFF0A35E), Color(0xFF3A2A1A), Color(0xFF6B4A2A),
        Color(0xFF6FB3F2), Color(0xFF1A2B3D), Color(0xFF2C4A6B),
        Color(0xFFC59AF2), Color(0xFF2E2140), Color(0xFF4E3870),
        surfaceVariant, outline,
    )
}

/**
 * Each style sets only size, weight and, for messageBody, line height, leaving colour and font
 * family unspecified.
 */
object AppType {
    val headword = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
    val messageTitle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
    val subtitle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val messageBody = TextStyle(fontSize = 15.sp, lineHeight = 24.sp)
    val section = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)
    val button = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold)
    val link = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    val caption = TextStyle(fontSize = 13.sp)
    val note = TextStyle(fontSize = 12.sp)
    val tag = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

object Radii {
    val card = 16.dp
    val button = 14.dp
    val phrase = 12.dp
    val skeleton = 6.dp
}

object Sizes {
    val buttonHeight = 48.dp
    val closeButton = 32.dp
    val handleWidth = 36.dp
    val handleHeight = 4.dp
    val mascotSmall = 24.dp
    val mascotMessage = 48.dp
    val mascotLarge = 96.dp
}

object Spacing {
    val tiny = 4.dp
    val small = 8.dp
    val medium = 10.dp
    val large = 14.dp
    val page = 20.dp
}
