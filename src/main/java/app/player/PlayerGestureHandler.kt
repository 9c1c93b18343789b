/*
 * Runs inside a pointer-input coroutine, one call per gesture. handleGesture waits for the first
 * down, then loops over pointer events until every finger lifts, choosing a mode once and applying
 * its effect on each event. Lasting state lives outside the handler, in the Compose states passed
 * in, so control visibility, tap timestamps, the pending toggle job and the seek flash carry over
 * between gestures, while the local mode variables reset with each call. Horizontal seek drags are
 * only previewed while dragging and applied on release. Taps are resolved after the loop ends.
 */
package app.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.playback.PlayerPrefs
import app.playback.SwipeAction
import screen.moveToLine

/**
 * Handles one pointer gesture on the player: horizontal swipes seek or step
 * between lines, vertical swipes change brightness (left half) or volume
 * (right half), a pinch toggles zoom, and taps toggle the controls or seek
 * on a double tap at the sides.
 */
class PlayerGestureHandler(
    private val touchSlop: Float,
    private val edgeMargin: Float,
    private val viewHeight: Float,
    private val settings: SubtitleSettings,
    private val player: PlayerViewModel,
    private val viewWidth: Float,
    private val lineSwipeThreshold: Float,
    private val lockState: MutableState<Boolean>,
    private val zoomState: MutableState<Boolean>,
    private val activity: Activity,
    private val context: Context,
    private val audioManager: AudioManager,
    private val scope: CoroutineScope,
    private val lineOffset: Animatable<Float, AnimationVector1D>,
    private val lineAlpha: Animatable<Float, AnimationVector1D>,
    private val prefs: PlayerPrefs,
    private val indicatorState: MutableState<GestureIndicator?>,
    private val controlsVisible: MutableState<Boolean>,
    private val lastTapTime: MutableLongState,
    private val lastTap: MutableState<Pair<Long, Float>>,
    private val pendingToggle: MutableState<Job?>,
    private val seekFlash: MutableState<Pair<Int, Long>?>,
) {

    /**
     * Must be started again for each gesture. One call covers a gesture from the first down to the
     * last lift, then returns after the seek or tap handling below.
     */
    suspend fun AwaitPointerEventScope.handleGesture() {
        val down = awaitFirstDown(requireUnconsumed = false)    // برای گرفتن x/y شروع درگ

        // -1 = edge swipe (ignored), 0 = tap, 1 = line swipe, 2 = brightness,
        // 3 = volume, 4 = pinch, 5 = seek swipe
        var gestureMode = 0
        var swipeDone = false    // a line swipe fires only once per gesture
        var startLevel = 0f    // brightness or volume when the swipe started
        var startSpan = 0f    // finger distance when the pinch started
        var lastSeekPos = -1L    // seek target of a horizontal swipe, -1 if none

        while (true) {
            val changes = awaitPointerEvent().changes
            val pressed = changes.filter { it.pressed }
            // The gesture ends when no pointer is pressed; the result is then decided from the
            // final gestureMode.
            if (pressed.isEmpty()) break

            // One finger, or any number of fingers while locked, goes through drag handling. Once
            // a pinch has set mode 4, dropping to one finger lands here but only consumes events.
            if (pressed.size < 2 || lockState.value) {
                // Only the pointer of the first down is tracked; events that do not include it are
                // skipped.
                val change = changes.firstOrNull { it.id == down.id } ?: continue
                val start = down.position
                val drag = change.position - start

                // The mode is chosen once, when the drag first passes touchSlop. While
                // locked it stays 0, so a pinch or drag then ends as a tap.
                if (gestureMode == 0 && !lockState.value && drag.getDistance() > touchSlop) {
                    // Vertical drags that start within edgeMargin of the top or bottom get mode
                    // -1, so they change nothing and only consume events.
                    val nearEdge = start.y < edgeMargin || start.y > viewHeight - edgeMargin
                    gestureMode = if (abs(drag.x) > abs(drag.y)) {
                        // A horizontal drag steps between lines only when the swipe setting is
                        // Line and primary cues exist; otherwise it seeks.
                        if (settings.swipeState.value == SwipeAction.Line && player.primaryCues.value.isNotEmpty()) 1 else 5
                    } else if (nearEdge) {
                        -1
                    } else if (start.x < viewWidth / 2) {
                        2
                    } else {
                        3
                    }
                    startLevel = when (gestureMode) {
                        2 -> {
                            // A negative window brightness means no override is set, so the start
                            // level falls back to the system setting scaled from 0..255 to 0..1,
                            // or to 0.5 if reading it throws.
                            val current = activity.window.attributes.screenBrightness
                            if (current >= 0f) {
                                current
                            } else {
                                runCatching {
                                    Settings.System.getInt(
                                        context.contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS,
                                    ) / 255.0f
                                }.getOrDefault(0.5f)
                            }
                        }
                        // Volume starts as the current music-stream fraction, e.g. index 6 of 15
                        // gives 0.4.
                        3 -> audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        else -> 0f
                    }
                }

                if (gestureMode == 1) {
                    // swipeDone keeps a long drag from stepping more than one line.
                    if (!swipeDone && abs(drag.x) > lineSwipeThreshold) {
                        // Dragging left gives direction 1 and dragging right gives -1.
                        val direction = if (drag.x < 0f) 1 else -1
                        moveToLine(player, scope, lineOffset, lineAlpha, direction, "swipe")
                        swipeDone = true
                    }
                } else if (gestureMode == 2 || gestureMode == 3) {
                    // An upward drag of three quarters of the view height spans the full range.
                    // With startLevel 0.5, drag.y -300 and viewHeight 2000, the level is 0.5 +
                    // 300/1500 = 0.7. The floor of 0.01 keeps it from reaching 0.
                    val level = (startLevel - drag.y / (viewHeight * 0.75f)).coerceIn(0.01f, 1.0f)
                    if (gestureMode == 2) {
                        val attributes = activity.window.attributes
                        // Assigning the attributes back to the window is what applies the change;
                        // the level is also saved under "brightness".
                        attributes.screenBrightness = level
                        activity.window.attributes = attributes
                        val editor = prefs.prefs.edit()
                        editor.putFloat("brightness", level)
                        editor.apply()
                        indicatorState.value = BrightnessValue(level)
                    } else {
                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // Level 0.7 with a maximum of 15 sets index 10. Flags 0 shows no system
                        // volume UI.
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            (maxVolume * level).toInt().coerceIn(0, maxVolume),
                            0,
                        )
                        indicatorState.value = VolumeValue(level)
                    }
                } else if (gestureMode == 5) {
                    // A drag across the full view width seeks 120 s, so 270 px on a 1080 px view
                    // gives 30000 ms. The target uses the player position at each event and is
                    // clamped to 0..duration. Here it is only stored and shown through SeekValue.
                    val delta = (drag.x / viewWidth * 120000.0f).toLong()
                    val target = player.player.currentPosition + delta
                    lastSeekPos = target.coerceIn(0L, player.duration.longValue.coerceAtLeast(0L))
                    indicatorState.value = SeekValue(lastSeekPos, delta)
                }

                // Taps stay unconsumed. Any chosen mode consumes its events, including -1.
                if (gestureMode != 0) {
                    change.consume()
                }
            } else {
                // Pinch distance uses the first two pressed pointers; the first two-finger event
                // only records startSpan.
                val span = (pressed[0].position - pressed[1].position).getDistance()
                if (gestureMode != 4) {
                    gestureMode = 4
                    startSpan = span
                } else if (startSpan > 0f) {
                    val ratio = span / startSpan
                    // The gap between the two thresholds keeps zoom from flickering. With
                    // startSpan 200, zoom turns on above 236 and off below 170, and the state
                    // checks prevent repeated writes.
                    if (ratio > 1.18f && !zoomState.value) {
                        zoomState.value = true
                    }
                    if (ratio < 0.85f && zoomState.value) {
                        zoomState.value = false
                    }
                }
                changes.forEach { it.consume() }
            }
        }

        // The seek is applied once, on release, and only if a seek drag produced a target.
        if (gestureMode == 5 && lastSeekPos >= 0L) {
            player.seekTo(lastSeekPos, true)
        }

        if (gestureMode == 0) {
            val x = down.position.x
            // While locked, a tap only toggles the controls; lastTapTime is stamped whenever they
            // become visible.
            if (lockState.value) {
                val visible = controlsVisible.value
                controlsVisible.value = !visible
                if (!visible) {
                    lastTapTime.longValue = System.currentTimeMillis()
                }
            } else {
                // -1 = left side, 1 = right side, 0 = middle
                var side = 0
                // The outer 35% on each side count as side taps. The middle 30% toggles the
                // controls at once.
                if (x < 0.35f * viewWidth) {
                    side = -1
                } else if (x > 0.65f * viewWidth) {
                    side = 1
                }
                val now = System.currentTimeMillis()
                val (lastTime, lastX) = lastTap.value
                val step = prefs.prefs.getInt("doubleTapSeconds", 10) * 1000L
                // A side tap counts as a double tap when it comes under 280 ms after the previous
                // tap and within 30% of the view width of it. Each double tap seeks by the
                // doubleTapSeconds step (default 10 s) and cancels the first tap's pending toggle.
                if (side != 0 && now - lastTime < 280L && abs(x - lastX) < 0.3f * viewWidth) {
                    pendingToggle.value?.cancel()
                    player.seekBy(side * step)
                    var total = 0L
                    val previous = seekFlash.value
                    // Consecutive double taps on the same side add up. With a 10 s step the flash
                    // reads (1, 10000), then (1, 20000). Switching sides restarts the total.
                    if (previous != null && previous.first == side) {
                        total = previous.second
                    }
                    seekFlash.value = Pair(side, total + step)
                    // Storing this tap's time lets a further quick tap seek again.
                    lastTap.value = Pair(now, x)
                } else {
                    lastTap.value = Pair(now, x)
                    if (side == 0) {
                        val visible = controlsVisible.value
                        controlsVisible.value = !visible
                        if (!visible) {
                            lastTapTime.longValue = System.currentTimeMillis()
                        }
                    } else {
                        // The toggle waits out the same 280 ms window, so a following tap that
                        // counts as a double tap can cancel it.
                        pendingToggle.value?.cancel()
                        // A side tap toggles the controls only if no second tap follows.
                        pendingToggle.value = scope.launch {
                            delay(280L)
                            val visible = controlsVisible.value
                            controlsVisible.value = !visible
                            if (!visible) {
                                lastTapTime.longValue = System.currentTimeMillis()
                            }
                        }
                    }
                }
            }
        }
    }
}
