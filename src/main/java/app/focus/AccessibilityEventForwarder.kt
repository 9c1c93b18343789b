/*
 * Callback that branches on variant: 0 asks the owner view's parent to send an accessibility
 * event, and any other variant restarts read observation for a scope.
 */
package app.focus

import android.view.accessibility.AccessibilityEvent
import app.intstack.ObserveBlock

class AccessibilityEventForwarder(
    val owner: ClearCaptionTask,
    val variant: Int,
) : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return when (variant) {
            0 -> owner.view.parent.requestSendAccessibilityEvent(
                owner.view,
                it as AccessibilityEvent,
            )

            else -> {
                val obj = it as ObservedScope
                // A scope not contained in allScopes gets no new observation, so it receives no
                // further change callbacks from this call.
                if (obj.allScopes.contains(obj)) {
                    owner.view.snapshotObserver.observeReads(
                        obj,
                        owner.onScopeChanged,
                        ObserveBlock(4, obj, owner),
                    )
                }
                Unit
            }
        }
    }
}
