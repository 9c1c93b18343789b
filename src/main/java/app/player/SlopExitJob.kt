/*
 * Decides whether one pressed pointer stays a tap or becomes a drag, and writes the drag's
 * direction into the two Ref flags the caller shares with it. The suspend invoke runs in an
 * AwaitPointerEventScope and waits for each pointer event in turn. It compares the anchor
 * pointer's offset from its down position with the view configuration's touch slop. At most one
 * flag is set per call, and neither is cleared here, so whatever they held before a call is still
 * there when it returns true.
 */
package app.player

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Follows the pointer that went down as [anchor] until it leaves the touch slop
 * or is lifted.
 *
 * Returns `true` when the pointer is lifted (or disappears) without leaving the
 * touch slop. Returns `false` when it moves beyond the slop:
 *   - a mostly vertical move, checked only when [verticalFirst] is set, marks
 *     [movedVertically] and leaves the change unconsumed;
 *   - any other move marks [movedSideways] and consumes the change.
 */
internal class SlopExitJob(
    private val anchor: PointerInputChange,
    private val verticalFirst: Boolean,
    private val movedVertically: Ref.BooleanRef,
    private val movedSideways: Ref.BooleanRef,
) {
    suspend fun AwaitPointerEventScope.invoke(): Boolean {
        // The loop starts with the first event after the down, so the down event itself is never
        // measured.
        var event = awaitPointerEvent()
        while (true) {
            // If the anchor pointer is missing from the event, the loop stops and the gesture
            // counts as a tap.
            val live = event.changes.firstOrNull { it.id == anchor.id } ?: break
            if (live.pressed) {
                val drag = live.position - anchor.position
                // Distance is measured from the down position, not the previous event, so slow
                // drift adds up until it passes the slop.
                if (drag.getDistance() > viewConfiguration.touchSlop) {
                    val absDx = abs(drag.x)
                    val absDy = abs(drag.y)
                    // A mostly vertical move is left unconsumed so other pointer handlers still
                    // receive it.
                    if (verticalFirst && absDy > absDx) {
                        movedVertically.element = true
                        return false
                    }
                    movedSideways.element = true
                    live.consume()
                    return false
                }
                event = awaitPointerEvent()
                continue
            }
            // The release is consumed only on the tap path; moves beyond the slop have already
            // returned.
            live.consume()
            break
        }
        return true
    }
}
