/*
 * Callback that stamps lastTouch with the current wall-clock time in milliseconds each time it
 * runs.
 */
package app.player

import androidx.compose.runtime.MutableLongState

class TouchTimeUpdater(
    val lastTouch: MutableLongState,
    val variant: Int,
    ) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        val currentTimeMillis = System.currentTimeMillis()
        lastTouch.longValue = currentTimeMillis
    }
}
