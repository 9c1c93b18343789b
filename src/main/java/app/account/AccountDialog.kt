/*
 * Shows a Compose alert dialog for the given Session, using the app theme's colors and typography.
 * The email line appears only when present. The plan line switches both its text and its color on
 * isPremium. Sync and sign-out share the confirm slot, and the close button and an outside dismiss
 * both call onDismiss.
 */
package app.account

import account.login.Session
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.AppTypography

/**
 * The signed-in account: name, email and plan, with sync and sign-out. Each button only calls its
 * callback; closing the dialog is left to the caller.
 */
@Composable
fun AccountDialog(
    account: Session,
    onSignOut: () -> Unit,
    onSync: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once per composition, and every text below takes its color from it.
    val colors = AppTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
        title = {
            // A blank or missing name falls back to the generic label.
            Text(
                text = account.name?.ifBlank { null } ?: "حساب من",
                color = colors.textPrimary,
                style = AppTypography.titleLarge,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Copied to a local val so the null check smart-casts it to a String for Text.
                val email = account.email
                if (email != null) {
                    Text(text = email, color = colors.textSecondary, style = AppTypography.bodyMedium)
                }
                // Follows the isPremium of the session passed in. refreshPremium may change that
                // flag after sign-in, and the caller must then pass the new session for the line
                // to update.
                Text(
                    text = if (account.isPremium) "اشتراک ویژه فعال است" else "حساب رایگان",
                    color = if (account.isPremium) colors.accent else colors.textMuted,
                    style = AppTypography.labelMedium,
                )
            }
        },
        confirmButton = {
            Row {
                // Both action buttons sit in one Row in the confirm slot, so they render side by
                // side.
                TextButton(onClick = onSync) {
                    Text(text = "همگام‌سازی", color = colors.accent, style = AppTypography.labelLarge)
                }
                TextButton(onClick = onSignOut) {
                    Text(text = "خروج از حساب", color = colors.textSecondary, style = AppTypography.labelLarge)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Gives the same result as tapping outside the dialog.
                Text(text = "بستن", color = colors.textMuted, style = AppTypography.labelLarge)
            }
        },
    )
}
