/*
 * Attach and detach listener whose variant picks the target and the work done. Variant 0 ties a
 * ClearCaptionTask's accessibility listeners and enabled-service list to the window lifetime.
 * Variant 1 disposes a CaptionControllerApi on detach unless an ancestor is tagged. Variant 2
 * removes itself and cancels an OwnerHolder. Any other variant registers component callbacks on
 * attach and unregisters them on detach.
 */
package app.focus

import android.view.View
import android.view.ViewParent
import app.graphics.ComponentCallbackOwner
import app.lifecycle.OwnerHolder

class AttachStateListener(
    val variant: Int,
    val target: Any,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        when (variant) {
            0 -> {
                val result = target as ClearCaptionTask
                val accessibilityManager = result.accessibilityManager
                // -1 is the all-feedback-types mask, so every enabled service is listed.
                result.enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(-1)
                accessibilityManager.addAccessibilityStateChangeListener(result.accessibilityStateListener)
                accessibilityManager.addTouchExplorationStateChangeListener(result.touchExplorationListener)
            }
            1 -> {}
            2 -> {}
            else -> {
                val result = target as ComponentCallbackOwner
                val context = view.context
                // The registered flag stops repeated attaches from registering the same callbacks
                // twice; detach checks the same flag before unregistering.
                if (!result.registered) {
                    context.applicationContext.registerComponentCallbacks(result.callbacks)
                    result.registered = true
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when (variant) {
            0 -> {
                val result = target as ClearCaptionTask
                // Drops any posted pendingTask first, so it cannot run after the view has left the
                // window.
                result.handler.removeCallbacks(result.pendingTask)
                val accessibilityManager = result.accessibilityManager
                accessibilityManager.removeAccessibilityStateChangeListener(result.accessibilityStateListener)
                accessibilityManager.removeTouchExplorationStateChangeListener(result.touchExplorationListener)
            }

            1 -> {
                val result = target as CaptionControllerApi
                // Walks from result.parent up through every ancestor. A View ancestor whose tag
                // under that id is true keeps the controller alive. A missing or non-Boolean tag
                // counts as false.
                val shouldIntercept = generateSequence<ViewParent>(result.parent) {
                    it.parent
                }.any { parent ->
                    parent is View && parent.getTag(2131165330) as? Boolean ?: false
                }
                if (!shouldIntercept) result.dispose()
            }

            2 -> {
                // Unregisters itself so that later attach changes of this view no longer reach the
                // holder.
                view.removeOnAttachStateChangeListener(this)
                (target as OwnerHolder).cancel(null)
            }

            else -> {
                val result = target as ComponentCallbackOwner
                val context = view.context
                if (result.registered) {
                    context.applicationContext.unregisterComponentCallbacks(result.callbacks)
                    result.registered = false
                }
            }
        }
    }
}
