package app.ui

import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import common.LazyFactory

/**
 * When the activity is destroyed, makes the input method manager let go of a view
 * that is no longer attached to a window.
 */
class KeyboardHider(
    @JvmField val activity: HostActivity,
) : LifecycleEventObserver {

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            val manager = activity.getSystemService("input_method") as InputMethodManager
            val helper = inputFields.value as InputManagerFields
            // Without the manager's lock nothing is touched; the served view is read and finished
            // under that lock, so it cannot change in between.
            val lock = helper.lock(manager)
            if (lock != null) {
                val finished = synchronized(lock) {
                    // This return leaves onStateChanged itself, so with no served view nothing is
                    // finished.
                    val view = helper.servedView(manager) ?: return

                    // A view that is still attached belongs to a live window; leave it alone.
                    if (view.isAttachedToWindow) return

                    helper.finishInput(manager)
                }
                if (finished) {
                    manager.isActive
                }
            }
        }
    }

    companion object {
        @JvmField
        val inputFields: Lazy<Any?> = lazy(LazyFactory(28))
    }
}
