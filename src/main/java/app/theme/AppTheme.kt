/*
 * Defines the app's single dark colour palette and the font families its screens draw with.
 * AppTheme.colors is the one AppPalette instance, and the player overlay takes its panel colour
 * from it. AppPalette only holds values, so changing a colour means editing the constructor call
 * in AppTheme.
 */
package app.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** The colours of the app's dark theme. */
class AppPalette(
    /** Behind everything on a screen. */
    val background: Color,
    /** Cards and panels. */
    val surface: Color,
    /** Tiles, chips and round buttons on a surface. */
    val surfaceVariant: Color,
    /** Borders of cards and fields. */
    val outline: Color,
    /** Fainter borders and the track of a progress bar. */
    val outlineVariant: Color,
    /** Links, icons and filled buttons. */
    val accent: Color,
    /** Text on [accent]. */
    val onAccent: Color,
    /** A soft accent background, e.g. the signed-in account chip. */
    val accentContainer: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    /** Error lines, e.g. a link that is not a link. */
    val error: Color = Color(0xFFFF8A80),
)

/**
 * A singleton, so the palette and fonts are created once and read directly, not through a
 * composition local.
 */
object AppTheme {
    /** The dark palette. Text colours keep at least 4.5:1 contrast on [AppPalette.surface]. */
    val colors = AppPalette(
        background = Color(0xFF12131A),
        surface = Color(0xFF1C1E26),
        surfaceVariant = Color(0xFF272A35),
        outline = Color(0xFF3B3F4D),
        outlineVariant = Color(0xFF2E313C),
        accent = Color(0xFFF2B84B),
        onAccent = Color(0xFF1F1600),
        accentContainer = Color(0xFF3A2F17),
        textPrimary = Color(0xFFF1F2F6),
        textSecondary = Color(0xFFB9BDC9),
        textMuted = Color(0xFF8C91A0),
    )

    /** The font of the "Viwa Player" wordmark. No brand font is bundled, so it is the default family. */
    val brandFont: FontFamily = FontFamily.Default

    /** The font of times and counts. */
    val digits: FontFamily = FontFamily.Default
}
