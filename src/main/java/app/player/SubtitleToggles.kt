/*
 * Small stateless composables for the subtitle controls: a round icon toggle, the chip for the
 * Persian line, and a column that stacks the current cue's text above the navigation buttons.
 * Selection state and click handling always come from the caller.
 */
package app.player

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import app.matroska.Cue
import app.theme.OverlayColors
import app.ui.AppTextStyles

/** A round icon button of the line navigation row; [selected] marks a toggle that is on. */
@Composable
fun SubtitleToggleRow(icon: ImageVector, label: String, selected: Boolean = false, onClick: () -> Any?) {
    // onClick may return any value; the lambda discards it, so the button receives a plain Unit
    // callback.
    RoundIconButton(icon = icon, label = label, active = selected, onClick = { onClick() })
}

/** The chip that shows or hides the Persian second line. */
@Composable
fun PersianSubtitleToggle(selected: Boolean, onToggle: () -> Unit) {
    ActionButton("فارسی", selected, onClick = onToggle)
}

/** The line [cue] over the line navigation row. */
@Composable
fun SubtitleScaffold(state: PlayerViewModel, cue: Cue, onLine: Function1<*, *>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(cue.text, color = OverlayColors.content, style = AppTextStyles.caption)
        NavigationButtons(onLine, state, cue).invoke()
    }
}
