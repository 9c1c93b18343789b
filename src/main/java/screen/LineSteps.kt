/*
 * moveToLine seeks by whole subtitle lines and then animates the line in.
 */
package screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import app.player.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Steps [direction] subtitle lines from the one playing (-1 back, +1 on): seeks to that line's
 * start and slides the line in from the side it comes from. [source] says which control asked.
 */
fun moveToLine(
    player: PlayerViewModel,
    scope: CoroutineScope,
    lineOffset: Animatable<Float, AnimationVector1D>,
    lineAlpha: Animatable<Float, AnimationVector1D>,
    direction: Int,
    source: String,
) {
    val cues = player.primaryCues.value
    if (cues.isEmpty()) return
    // Subtitle time plus offset = player time.
    val offset = player.subtitleOffsetMs.longValue
    // indexOfLast gives -1 before the first cue. With cues at 1000, 5000 and 9000 ms, offset 0 and
    // position 6000, current is 1, so +1 seeks to 9000. From -1, both +1 and -1 land on 0.
    val current = cues.indexOfLast { it.startMs + offset <= player.player.currentPosition }
    val target = (current + direction).coerceIn(0, cues.lastIndex)
    player.seekTo(cues[target].startMs + offset, true)
    scope.launch {
        lineOffset.snapTo(48f * direction)
        lineAlpha.snapTo(0f)
        // A child launch, so the fade and the slide back to 0 run together.
        launch { lineAlpha.animateTo(1f) }
        lineOffset.animateTo(0f)
    }
}
