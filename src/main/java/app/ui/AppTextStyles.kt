package app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.theme.AppTypography

/** The text styles the panels and the player overlay name, taken from the app's type scale. */
object AppTextStyles {
    val title: TextStyle = AppTypography.titleMedium
    val body: TextStyle = AppTypography.bodyMedium
    val label: TextStyle = AppTypography.labelLarge
    val button: TextStyle = AppTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
    val caption: TextStyle = AppTypography.bodySmall
    val badge: TextStyle = AppTypography.labelMedium
    /** Times such as 1:05:09, in figures of one width. */
    val mono: TextStyle = AppTypography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
}
