/*
 * Pushes mood, eye state and display flags into the Rive view model of the first animation view,
 * retrying on a fixed schedule.
 */
package app.dictionary

import android.util.Log
import app.rive.runtime.kotlin.RiveAnimationView
import kotlinx.coroutines.delay

/** Binds the first view's Rive view model after waits of 0, 0.5, 1 and 2 seconds. */
private suspend fun bindAllViews(
    views: Array<RiveAnimationView?>,
    mood: MoodChip,
    headOnly: Boolean,
    eyeState: String
) {
    // Delays add up, so attempts run at 0, 0.5, 1.5 and 3.5 seconds, and all four run even after
    // one succeeds.
    for (wait in longArrayOf(0L, 500L, 1000L, 2000L)) {
        delay(wait)
        val view = views[0] ?: continue
        runCatching {
            val sm = view.controller.stateMachines.firstOrNull() ?: return@runCatching
            val vm = sm.viewModelInstance ?: return@runCatching

            vm.getEnumProperty("mood").value = mood.key
            // Wrapped on its own so a missing think property does not stop the remaining
            // properties from being set.
            runCatching { vm.getEnumProperty("think").value = eyeState }
            vm.getBooleanProperty("headOnly").value = headOnly
            vm.getBooleanProperty("showPlatform").value = false
            vm.getNumberProperty("charge").value = 100f
        }.onFailure { Log.w("SampleApp", "viw binding failed", it) }
    }
}
