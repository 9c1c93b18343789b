/*
 * Draws a seek bar: a full-width rounded track, a filled part up to the current progress, and a
 * dot at its end. The dot grows and gains a faint halo while dragging.
 */
package app.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.theme.OverlayColors

class ProgressDrawer(
    val durationMs: Long,
    val player: PlayerViewModel,
    val dragProgress: MutableState<Float?>,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // A drag value takes priority over playback position. Otherwise progress is position over
        // duration, clamped to 0..1; for example, 30000 of 120000 ms gives 0.25, and a zero
        // duration gives 0.
        val progress = dragProgress.value ?: if (durationMs > 0L) (player.positionMs.longValue.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        with(drawScope) {
            val barHeight = 4.dp.toPx()
            val centerY = size.height / 2
            val top = centerY - barHeight / 2

            drawRoundRect(OverlayColors.track, Offset(0f, top), Size(size.width, barHeight), CornerRadius(barHeight, barHeight))
            drawRoundRect(Accent, Offset(0f, top), Size(size.width * progress, barHeight), CornerRadius(barHeight, barHeight))

            // The dot is 8 dp while dragging and 6 dp otherwise, and the halo radius is 1.9 times
            // that.
            val centerDotRadius = (if (dragProgress.value != null) 8 else 6).dp.toPx()
            if (dragProgress.value != null)
                drawCircle(Accent.copy(alpha = 0.25f), centerDotRadius * 1.9f, Offset(size.width * progress, centerY))

            drawCircle(Accent, centerDotRadius, Offset(size.width * progress, centerY))
        }
    }
}
