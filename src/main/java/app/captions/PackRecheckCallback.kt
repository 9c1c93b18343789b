/*
 * Handles the result of an on-device pack status check for one caption session, taking a
 * PackStatus as its argument. For case 0 it ignores results from stale or stopped sessions and
 * does nothing if the controller already runs the on-device engine. If the pack is installed, it
 * switches the controller to that engine. If the pack is unsupported, it stops. Otherwise it
 * reposts the CaptionPoller on the main handler fifteen seconds later, so checks repeat until one
 * of those outcomes.
 */
package app.captions

import android.util.Log

/**
 * The answer to the on-device pack recheck (case 0): once the English pack is installed, captions
 * move to Google on-device.
 */
class PackRecheckCallback(val generation: Int, val caseId: Int, val target: Any?, val payload: Any?) : Function1<Any?, Unit> {
    /**
     * Case 0: generation is checked against sessionId before acting.
     */
    constructor(generation: Int, target: CaptionController, payload: CaptionPoller) : this(generation, 0, target, payload)

    override fun invoke(p1: Any?) { when (caseId) {
    0 -> { val controller = target as CaptionController
            val task = payload as CaptionPoller
            val status = p1 as PackStatus
             // A result arriving after stop() or a restart belongs to an old session and is
             // dropped.
             if (generation != controller.sessionId || !controller.running) { // stopped meanwhile
                return }
            // Already on the on-device engine, so there is nothing to switch to.
            if (controller.engineKind.value == CaptionEngineKind.GoogleOnDevice) { return }
            when (status) {
                PackStatus.Installed -> {
                    Log.i("TarvoCaptions", "English pack installed: captions move to Google on-device")
                    // Clears the earlier on-device failure mark before starting, and passes the
                    // same generation so the new engine belongs to this session.
                    controller.onDeviceFailed = false
                    controller.startEngine(CaptionEngineKind.GoogleOnDevice, generation)
                    Unit }
                // Unsupported ends the polling: no recheck is posted and the current engine stays.
                PackStatus.Unsupported -> Unit
                // Not installed yet: check again later.
                else -> { controller.mainHandler.postDelayed(task, 15_000) }
            } }
}
}
}
