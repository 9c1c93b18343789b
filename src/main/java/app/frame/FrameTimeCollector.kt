/*
 * Pointer-input block whose variant picks the gesture. Variant 0 handles a single tap and reports
 * where it went down. Any other variant reports press state on every event, forever.
 */
package app.frame

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import app.screen.PlayerScreen

class FrameTimeCollector(
    val callback: Function1<*, Unit>,
    val variant: Int,
) : suspend (AwaitPointerEventScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: AwaitPointerEventScope) {
        when (variant) {
            0 -> {
                val down = scope.awaitFirstDown()
                // Consumes the down before reporting its position, then consumes the matching up,
                // so outer handlers do not also act on this tap.
                down.consume()
                (callback as (Offset) -> Unit)(down.position)
                scope.waitForUpOrCancellation(PointerEventPass.Main)?.consume()
            }

            else -> {
                while (true) {
                    // The Initial pass sees events before children do. The callback gets true when
                    // the event is not pressed.
                    val event = scope.awaitPointerEvent(PointerEventPass.Initial)
                    (callback as (Boolean) -> Unit)(!PlayerScreen.isPressed(event))
                }
            }
        }
    }
}
