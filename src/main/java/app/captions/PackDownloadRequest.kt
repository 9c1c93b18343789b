/*
 * Asks Android to download the on-device US English speech pack when run with kind 0. It creates a
 * temporary on-device SpeechRecognizer, calls triggerModelDownload with a free-form English intent
 * and logs the outcome. It then posts a RecognizerDestroyer on the shared main handler to destroy
 * that recognizer three seconds later.
 */
package app.captions

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/** Kind 0 asks Android for the on-device English model. */
class PackDownloadRequest(
    val context: Context,
    val kind: Int,
) : Runnable {

    /**
     * Only kind 0 does anything; other kinds return at once.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Nothing happens when on-device recognition is unavailable, and a recognizer that
                // fails to be created is ignored.
                if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) return
                runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }.getOrNull()
                    ?.let { recognizer ->
                        runCatching {
                            // A failure here is only logged. The delayed destroy is posted outside
                            // runCatching, so the recognizer is released whether or not the
                            // request succeeded.
                            recognizer.triggerModelDownload(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(
                                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                                    )
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
                            )
                        }.onSuccess { Log.i("SubtitleLog", "asked Android to download the English pack") }
                            .onFailure { Log.w("SubtitleLog", "pack download request failed", it) }
                        (CaptionSupport.handler.value as Handler).postDelayed(
                            RecognizerDestroyer(0, recognizer), 3000L
                        )
                    }
            }
        }
    }
}
