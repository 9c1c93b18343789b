/*
 * Shows a list of strings in a Material dialog with no buttons and reports which one was tapped,
 * while the caller decides when to hide it.
 */
package app.filepicker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.AppTypography

/**
 * A list of [items] to pick one from. A tap hands the item to [onSelect]; closing the dialog is
 * left to the caller.
 */
@Composable
fun SelectionDialog(
    items: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty, so the dialog has no buttons. A tap outside it or a back press goes
    // to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppTheme.colors.surface,
        confirmButton = {},
        text = {
            Column {
                // Every item is composed at once in a plain Column.
                for (item in items) {
                    // clickable comes before padding, so the 12dp vertical padding is inside each
                    // row's touch area.
                    Text(
                        text = item,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(item) }
                            .padding(vertical = 12.dp),
                        color = AppTheme.colors.textPrimary,
                        style = AppTypography.bodyLarge,
                    )
                }
            }
        },
    )
}
