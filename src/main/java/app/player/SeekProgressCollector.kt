/*
 * Runs one press-and-drag gesture on a seek bar. The pressed pointer's x divided by the width,
 * clamped to 0..1, is published in progressState. onDone fires on the press and again after
 * release.
 */
package app.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.collectSeekProgress(
    onDone: () -> Unit,
    player: PlayerViewModel,
    duration: Long,
    progressState: MutableState<Float?>,
) {
    val down = awaitFirstDown()
    down.consume()
    onDone()
    var progress = (down.position.x / size.width).coerceIn(0f, 1f)
    progressState.value = progress
    // Starting at 0 lets the first drag event seek at once.
    var lastSeek = 0L
    while (true) {
        val event = awaitPointerEvent().changes
        val tracked = event.firstOrNull { it.id == down.id }
        if (tracked != null) {
            progress = (tracked.position.x / size.width).coerceIn(0f, 1f)
            progressState.value = progress
            tracked.consume()
            if (tracked.pressed) {
                val now = System.currentTimeMillis()
                // Seeks while dragging at most every 140 ms.
                if (now - lastSeek > 140L) {
                    lastSeek = now
                    player.seekTo((duration * progress).toLong(), exact = false)
                }
                continue
            }
        }
        // Reached on release or when the tracked pointer is missing from an event. For example,
        // duration 60000 at progress 0.25 seeks exactly to 15000, then progressState is cleared.
        player.seekTo((duration * progress).toLong(), exact = true)
        progressState.value = null
        onDone()
        return
    }
}
