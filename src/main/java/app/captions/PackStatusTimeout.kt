/*
 * Runs when the pack status check's 2.5 s delay ends, for kind 0. It logs a warning only if the
 * shared flag is still unset, then always hands the flag, recognizer and callback to
 * CaptionSupport.destroyRecognizer with Unsupported.
 */
package app.captions

import android.speech.SpeechRecognizer
import android.util.Log
import kotlin.jvm.internal.Ref

/** The pack check's timeout. */
class PackStatusTimeout(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Other kinds do nothing.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val finished = first as Ref.BooleanRef
                val recognizer = second as SpeechRecognizer
                val callback = third as (PackStatus) -> Unit
                // This is the timeout path. destroyRecognizer ignores it if a result already
                // arrived, so Unsupported is reported only when nothing came first.
                if (!finished.element) Log.w("SubtitleLog", "pack status check timed out")
                CaptionSupport.destroyRecognizer(finished, recognizer, callback,
                    PackStatus.Unsupported
                )
            }
        }
    }
}
