/*
 * Turns a speech recognizer's on-device language report into one PackStatus for the caller.
 * Installed English wins and also becomes CaptionSupport.language. Otherwise, pending English
 * gives Pending, merely supported English gives Missing, and anything else gives Unsupported. Both
 * the result and error paths go through CaptionSupport.destroyRecognizer, whose shared flag lets
 * only the first of them report.
 */
package app.captions

import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer
import android.util.Log

import kotlin.jvm.internal.Ref

class PackStatusCallback(
    val reported: Ref.BooleanRef,
    val recognizer: SpeechRecognizer,
    val callback: (PackStatus) -> Unit,
) : RecognitionSupportCallback {

    override fun onSupportResult(support: RecognitionSupport) {
        Log.i(
            "SubtitleLog",
            "on-device languages: installed=${support.installedOnDeviceLanguages} " +
                "pending=${support.pendingOnDeviceLanguages}"
        )
        val picked = CaptionSupport.pickEnglishLocale(support.installedOnDeviceLanguages)
        // pickEnglishLocale returns the entry as listed, so an underscore form such as en_GB is
        // stored unchanged.
        if (picked != null) CaptionSupport.language = picked
        val status = when {
            picked != null -> PackStatus.Installed
            CaptionSupport.pickEnglishLocale(support.pendingOnDeviceLanguages) != null ->
                PackStatus.Pending
            CaptionSupport.pickEnglishLocale(support.supportedOnDeviceLanguages) != null ->
                PackStatus.Missing
            else -> PackStatus.Unsupported
        }
        CaptionSupport.destroyRecognizer(reported, recognizer, callback, status)
    }

    override fun onError(error: Int) {
        Log.w("SubtitleLog", "pack status check failed: $error")
        CaptionSupport.destroyRecognizer(reported, recognizer, callback, PackStatus.Unsupported)
    }
}
