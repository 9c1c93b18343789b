/*
 * Opens the player's controls sheet over a tap-to-dismiss scrim. ControlsPanelContent turns the
 * caller's visibility flag into a dismiss callback. ControlsPanel then sizes and docks the sheet
 * from the available space, tracks whether a sub-page is open so Back can close it, and lays the
 * sheet out right to left.
 */
package app.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.matroska.Cue
import app.theme.PanelBackground
import app.theme.Scrim

// Shows the panel and hides it again through [panelVisible] when it is dismissed.
@Composable
fun ControlsPanelContent(
    state: PlayerViewModel,
    host: PlayerHost,
    subtitleSettings: SubtitleSettings,
    compact: Boolean,
    playingCue: Cue?,
    panelVisible: MutableState<Boolean>,
) {
    // Remembering the lambda keeps its identity stable across recompositions, so ControlsPanel
    // receives the same callback each time.
    val onDismiss = remember { { panelVisible.value = false } }
    ControlsPanel(state, host, subtitleSettings, compact, playingCue, onDismiss)
}

/**
 * Root ControlsPanel: translucent backdrop that dismisses the panel on tap, plus a sheet
 * docked to the end edge when [compact] and to the bottom otherwise.
 */
@Composable
private fun ControlsPanel(
    state: PlayerViewModel,
    host: PlayerHost,
    subtitleSettings: SubtitleSettings,
    compact: Boolean,
    playingCue: Cue?,
    // Called when the sheet should be dismissed.
    onDismiss: () -> Unit,
) {
    // BoxWithConstraints exposes maxWidth and maxHeight, which size the sheet below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The full-size scrim is placed first, so it lies beneath the sheet, and a tap on it
        // dismisses the panel.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Scrim)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, // بدون ریپل/افکت
                    onClick = onDismiss
                )
        )

        // کارت/شیت اصلی
        val sheetModifier = if (compact) {
            // The side sheet is 35% of the available width clamped to 280–400 dp: 600 dp gives
            // 210, raised to 280; 1,000 dp gives 350; 1,400 dp gives 490, cut to 400. Only its
            // start corners are rounded, and it is padded clear of any display cutout.
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width((maxWidth * 0.35f).coerceIn(280.dp, 400.dp))
                .clip(RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp))
                .background(PanelBackground)
                .windowInsetsPadding(WindowInsets.displayCutout)
        } else {
            // The bottom sheet is at most 78% of the available height, for example 546 dp when
            // maxHeight is 700 dp, and its background is drawn before the navigation-bar padding,
            // so the color extends under the bar.
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.78f)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(PanelBackground)
                .navigationBarsPadding()
        }

        // rememberSaveable keeps the flag across configuration changes such as rotation, and while
        // it is true, Back closes the sub-page instead of reaching outer back handlers.
        val subPageOpen = rememberSaveable { mutableStateOf(false) }
        BackHandler(enabled = subPageOpen.value) { subPageOpen.value = false }

        // RTL
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // Everything composed inside the provider lays out right to left whatever the device
            // direction, and the sheet gets the sub-page flag, so it can open and close sub-pages
            // itself.
            ControlsSheet(sheetModifier, subPageOpen, onDismiss, state, host, subtitleSettings, playingCue)
        }
    }
}
