/*
 * Builds the player's on-screen controls: a caption-action wrapper that retires the gesture hint,
 * the full controls overlay, and the seek slider inside it. PlayerControls reads title, position,
 * duration and play state from the PlayerViewModel and sends seek and play/pause commands back to
 * it. Back and orientation go to the PlayerHost, and the settings tap goes to onSettings. Each
 * center transport tap first calls onInteraction, and the slider receives the same callback.
 * ProgressSlider keeps a drag value in local state that both its gesture collector and its drawer
 * get.
 */
package app.player

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.playback.PlayerPrefs
import app.theme.TextPrimary
import app.theme.TitleStyle

// Hides the gesture hint the first time a text action fires and remembers that it was seen.
internal fun captionActionWithHint(
    playerPrefs: PlayerPrefs,
    onTextAction: (SelectionKind, String, IntRange, String) -> Unit,
    source: String,
    showGestureHint: MutableState<Boolean>,
): (SelectionKind, String, IntRange) -> Unit = { kind, text, range ->
    if (showGestureHint.value) {
        // Only an action taken while the hint is visible reaches this branch, so once the flag
        // flips, later actions skip the preference write entirely.
        showGestureHint.value = false
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the tap never waits on storage.
        val editor: SharedPreferences.Editor = playerPrefs.prefs.edit()
        editor.putBoolean("seenGestureHint", true)
        editor.apply()
    }
    onTextAction(kind, text, range, source)
}

// ---------- Controls overlay ----------

@Composable
fun PlayerControls(
    vm: PlayerViewModel,
    ctrl: PlayerHost,
    onSettings: () -> Unit,
    onInteraction: () -> Unit,
) {
    // One full-size box over a translucent dark backdrop holds three aligned rows: navigation at
    // the top, transport in the center and the timeline at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x59000000))
    ) {
        // بالای صفحه: بازگشت / عنوان / تنظیمات
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RoundIconButton(
                icon = Icons.Rounded.ArrowBack,
                label = "برگشت",
                iconSize = 18.dp,
                padding = 8.dp,
                onClick = ctrl::back
            )

            // A missing current media item shows an empty title, and weight(1f) gives the title
            // all the space between the two buttons, ellipsized on one line.
            val title = vm.currentMedia()?.title ?: ""
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TitleStyle
            )

            RoundIconButton(Icons.Rounded.Settings, "تنظیمات", iconSize = 18.dp, padding = 8.dp, onClick = onSettings)
        }

        // دکمه‌های وسط: عقب، پخش/مکث، جلو
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each transport button reports the tap through onInteraction before acting, and seeks
            // are relative: 10,000 back here and 10,000 forward in the matching button.
            RoundIconButton(
                icon = Icons.Rounded.Replay10,
                label = "۱۰ ثانیه عقب",
                iconSize = 22.dp,
                padding = 10.dp,
                onClick = {
                    onInteraction()
                    vm.seekBy(-10_000L)
                }
            )

            // The icon is Pause while isPlaying is true and PlayArrow otherwise, and the same
            // label and playPause handler serve both.
            val icon = if (vm.isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
            RoundIconButton(icon, "پخش", iconSize = 28.dp, padding = 14.dp) {
                onInteraction()
                vm.playPause()
            }

            RoundIconButton(
                icon = Icons.Rounded.Forward10,
                label = "۱۰ ثانیه جلو",
                iconSize = 22.dp,
                padding = 10.dp,
                onClick = {
                    onInteraction()
                    vm.seekBy(10_000L)
                }
            )
        }

        // ردیف پایین: زمان، اسلایدر پیشرفت و تمام‌صفحه/اورینت
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 14.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Position sits before the slider and duration after it, and the weighted slider takes
            // whatever width the labels and the orientation button leave.
            TimeLabel(time = vm.positionMs.longValue)
            ProgressSlider(vm, onInteraction, Modifier.weight(1f).padding(horizontal = 10.dp))
            TimeLabel(time = vm.duration.longValue)

            // Clipping to a circle before clickable keeps the touch ripple round, and this tap
            // goes to the host's orientation toggle rather than the view model.
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = ctrl::toggleOrientation),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Rounded.Fullscreen,
                    contentDescription = "تمام\u200cصفحه",
                    modifier = Modifier.size(24.dp),
                    tint = TextPrimary
                )
            }
        }
    }
}

// The seek slider: seeks while dragging (at most every 140 ms) and exactly on release.
@Composable
fun ProgressSlider(vm: PlayerViewModel, onInteraction: () -> Unit, modifier: Modifier) {
    // Starts as null, and the gesture collector and ProgressDrawer receive the same state object.
    val dragProgress = remember { mutableStateOf<Float?>(null) }
    val duration = vm.duration.longValue
    Canvas(
        modifier
            .height(32.dp)
            .pointerInput(duration) {
                // With a duration of zero or less no gesture is collected, so touches on the
                // slider do nothing until a positive duration arrives.
                if (duration > 0L) awaitEachGesture { collectSeekProgress(onInteraction, vm, duration, dragProgress) }
            },
        onDraw = ProgressDrawer(duration, vm, dragProgress),
    )
}
