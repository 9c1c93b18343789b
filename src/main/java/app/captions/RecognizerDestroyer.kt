/*
 * Destroys a SpeechRecognizer when run with kind 0; it is posted with a delay so that a recognizer
 * made only to request a pack download is released afterwards.
 */
package app.captions

import android.speech.SpeechRecognizer

/** Kind 0 destroys the recognizer that asked for the English pack. */
class RecognizerDestroyer(
    val kind: Int,
    val target: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val recognizer = target as SpeechRecognizer
                // Failures from destroy() are swallowed, so a broken recognizer cannot throw out
                // of run().
                runCatching { recognizer.destroy() }
            }
        }
    }
}
