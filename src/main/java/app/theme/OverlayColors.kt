/*
 * Colour and text constants for the player's overlay controls: an object plus top-level aliases.
 * Several aliases point at overlay or palette values, so changing the source value changes every
 * alias with it.
 */
package app.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import app.ui.AppTextStyles

/** Colours of the player's controls over the video: light content on translucent dark fills. */
object OverlayColors {
    val buttonFill = Color(0x66000000)
    val buttonBorder = Color(0x33FFFFFF)
    val content = Color(0xFFF1F2F6)
    val secondary = Color(0xFFB9BDC9)
    val chipFill = Color(0x99000000)
    val chipBorder = Color(0x26FFFFFF)
    val track = Color(0x4DFFFFFF)
}

/** Behind the top row of controls, fading down into the picture. */
val ScrimStart = Color(0x99000000)

/** Behind the bottom row of controls. */
val ScrimEnd = Color(0xB3000000)

/** The round panel of the transport buttons. */
val ControlsSurface = Color(0x59000000)

/**
 * The same value as the button border, so the two always match.
 */
val ControlsBorder = OverlayColors.buttonBorder

val TextPrimary = OverlayColors.content

/** The film's title over the video. */
val TitleStyle: TextStyle = AppTextStyles.title

/** Behind a panel opened over the player. */
val Scrim = Color(0x80000000)

/**
 * Taken from the dark palette's surface, so panels over the player share the colour of cards
 * elsewhere.
 */
val PanelBackground = AppTheme.colors.surface
