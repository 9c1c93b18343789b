/*
 * Restarts listening through RecognitionStarter when run with kind 0 while the engine is still
 * running; if the engine has stopped by then, it does nothing.
 */
package app.captions

import android.util.Log

/**
 * Kind 0 is the recognizer watchdog: posted 3 s after listening starts and removed by the first
 * sign of life, it restarts a recognizer that never answered.
 */
class RecognizerWatchdog(val kind: Int, val owner: GoogleCaptionEngine) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (owner.running) {
                Log.w("AcmeCaptions", "recognizer did not answer; restarting it")
                RecognitionStarter(owner, 1).run()
            }
        }
    }
}
