/*
 * Draws the video player's control overlay as layers in one full-screen box. While locked, it
 * shows only a single unlock button. Otherwise it shows gradient scrims, a back button and title,
 * a row of lock, repeat, subtitle and settings buttons, a centred transport pill, and a bottom bar
 * with times, seek bar and orientation toggle. Displayed values are read from PlayerViewModel
 * state (repeatRange, isPlaying, positionMs, duration), and actions go to the view model or to the
 * PlayerHost. The caller owns the lock flag and the touch and settings callbacks.
 */
package app.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.matroska.Cue
import app.theme.ControlsBorder
import app.theme.ControlsSurface
import app.theme.ScrimEnd
import app.theme.ScrimStart
import app.theme.TextPrimary
import app.theme.TitleStyle

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside an AnimatedVisibility
 * content block. The locked flag is read-only here: both the lock and unlock buttons just invoke
 * onLockClick, and the caller must flip the value it passes back in.
 */
@Composable
internal fun AnimatedVisibilityScope.ControlsContent(
    locked: Boolean,
    onLockClick: () -> Unit,
    controller: PlayerHost,
    playerState: PlayerViewModel,
    playingCue: Cue?,
    onTouch: () -> Unit,
    onSettings: () -> Unit,
) {
    // Children are stacked in declaration order, so the scrims are drawn first and every control
    // paints on top of them.
    Box(Modifier.fillMaxSize()) {
        // Gradient scrims behind the top and bottom controls
        if (!locked) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .background(Brush.verticalGradient(listOf(ScrimStart, Color.Transparent))),
            )
            // The bottom scrim is 10dp taller than the top one (120dp versus 110dp) and fades the
            // other way, from transparent down to ScrimEnd.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, ScrimEnd))),
            )
        }

        // Main controls panel
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)) {
            // In the locked branch, nothing else is composed, so no seek, repeat or play handlers
            // are reachable until onLockClick changes the flag.
            if (locked) {
                // Unlike the transport buttons, this one does not call onTouch before its action.
                RoundIconButton(
                    icon = Icons.Rounded.Lock,
                    label = "باز کردن قفل",
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 24.dp),
                    onClick = onLockClick,
                )
            } else {
                // currentMedia() can return null, and then the title falls back to an empty string
                // instead of failing.
                val media = playerState.currentMedia()
                // The width fraction is taken after the start padding. On an 800dp-wide area the
                // row gets (800 - 16) * 0.55 = 431.2dp, so a long title ellipsises before it can
                // run into the top-end button row.
                Row(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 12.dp)
                        .fillMaxWidth(0.55f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoundIconButton(
                        icon = Icons.AutoMirrored.Rounded.ArrowBack,
                        label = "برگشت",
                        onClick = controller::back,
                    )
                    // With maxLines 1 and Ellipsis, the title never wraps and so never pushes the
                    // row taller.
                    Text(
                        media?.title.orEmpty(),
                        color = TextPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TitleStyle,
                    )
                }

                // This row takes only its content width, anchored at the top end, so its buttons
                // keep fixed spacing whatever the title length.
                Row(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 12.dp, end = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The lock control hands off to the same callback as the unlock button, so one
                    // handler toggles both ways.
                    RoundIconButton(
                        icon = Icons.Rounded.LockOpen,
                        label = "قفل صفحه",
                        onClick = onLockClick,
                    )

                    // The toggle shows as active while the view model's range is set; it is enabled
                    // while a cue plays (to start repeating it) or a range is set (to stop).
                    val repeatActive = playerState.repeatRange.value != null
                    // The click passes the current cue to setRepeatRange, after calling onTouch.
                    RoundIconButton(
                        icon = Icons.Rounded.Repeat,
                        label = "تکرار جمله",
                        enabled = playingCue != null || repeatActive,
                        active = repeatActive,
                        onClick = {
                            onTouch()
                            playerState.setRepeatRange(playingCue)
                        },
                    )

                    // Both this caption button and the settings button below invoke onSettings.
                    RoundIconButton(
                        icon = Icons.Rounded.ClosedCaption,
                        label = "زیرنویس",
                        onClick = onSettings,
                    )
                    // Arguments are passed positionally here; the two dp values follow
                    // AccentIconButton's own parameter order.
                    AccentIconButton(
                        Icons.Rounded.Settings,
                        "تنظیمات",
                        20.dp,
                        12.dp,
                        onSettings,
                    )
                }

                // The clip comes before background and border, so the surface fill is cut to the
                // circle shape. The padding comes last, so it applies inside the border around the
                // three transport buttons.
                Row(
                    Modifier
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(ControlsSurface)
                        .border(1.dp, ControlsBorder, CircleShape)
                        .padding(horizontal = 32.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every transport handler calls onTouch before the player action. The step is
                    // symmetric: -10_000L here and 10_000L on the forward control.
                    RoundIconButton(
                        icon = Icons.Rounded.Replay10,
                        label = "۱۰ ثانیه عقب",
                        iconSize = 26.dp,
                        onClick = {
                            onTouch()
                            playerState.seekBy(-10_000L)
                        },
                    )
                    // The icon is picked from isPlaying at composition: Pause while playing,
                    // PlayArrow otherwise. The label text stays the same in both states.
                    AccentIconButton(
                        if (playerState.isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        "پخش",
                        34.dp,
                        20.dp,
                        {
                            // onTouch runs first, so the caller sees the interaction before
                            // playPause changes the playing state.
                            onTouch()
                            playerState.playPause()
                        },
                    )
                    RoundIconButton(
                        icon = Icons.Rounded.Forward10,
                        label = "۱۰ ثانیه جلو",
                        iconSize = 26.dp,
                        onClick = {
                            onTouch()
                            playerState.seekBy(10_000L)
                        },
                    )
                }

                // Arrangement.Start, together with the weighted seek bar, means the seek bar
                // absorbs all remaining width. The orientation button stays pinned at the end.
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 24.dp, end = 20.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is the current position in milliseconds, read from a long-valued state,
                    // so the label updates as playback advances.
                    TimeLabel(playerState.positionMs.longValue)
                    // The seek bar receives the whole view model plus onTouch, and its weight(1f)
                    // fills the space between the two time labels.
                    SeekBar(
                        playerState,
                        onTouch,
                        Modifier.weight(1f).padding(horizontal = 16.dp),
                    )
                    // The duration label mirrors the position label on the far side of the seek
                    // bar.
                    TimeLabel(playerState.duration.longValue)
                    Spacer(Modifier.width(16.dp))
                    // This goes straight to the PlayerHost without calling onTouch, like the back
                    // button.
                    RoundIconButton(
                        icon = Icons.Rounded.FullscreenExit,
                        label = "حالت عمودی",
                        iconSize = 20.dp,
                        onClick = controller::toggleOrientation,
                    )
                }
            }
        }
    }
}
