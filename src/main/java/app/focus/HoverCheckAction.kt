package app.focus

import android.os.SystemClock
import app.ui.ComposeRootView

/**
 * Kind 0 re-posts the hover check when the last hover event was a move or an enter;
 * other kinds delegate to [ComposeRootView.dispatchPending].
 */
class HoverCheckAction(
    private val view: ComposeRootView,
    private val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val k = view
                val ev = k.lastHoverEvent
                // With no recorded hover event, nothing is re-posted.
                if (ev != null) {
                    val action = ev.actionMasked
                    if (action == 7 || action == 9) {
                        // The time is stamped before posting, so hoverRunnable reads a value no
                        // older than this post.
                        k.lastHoverTime = SystemClock.uptimeMillis()
                        k.post(k.hoverRunnable)
                    }
                }
                Unit
            }

            else -> ComposeRootView.dispatchPending(view)
        }
    }
}
