package app.captions

import android.content.Context
import android.os.Build
import android.os.Handler
import android.speech.SpeechRecognizer

import kotlin.jvm.internal.Ref

object CaptionSupport {

    // BCP-47 tag the captions recognize with; replaced by the installed
    // English on-device locale once one is found.
    @Volatile
    var language: String = "en-US"

    /**
     * The handler is created on first use.
     */
    val handler = lazy(HandlerProvider(0))

    fun destroyRecognizer(
        reported: Ref.BooleanRef,
        recognizer: SpeechRecognizer,
        callback: (PackStatus) -> Unit,
        status: PackStatus,
    ) {
        // Only the first result (or timeout) is reported.
        if (reported.element) return
        reported.element = true
        // The flag is set before destroy, so a later result or timeout returns at the check above.
        // The callback is delivered 250 ms later through the handler.
        runCatching { recognizer.destroy() }
        (handler.value as Handler).postDelayed(
            PackStatusCheck(1, callback, status, false),
            250L
        )
    }

    // Prefers an en-US entry, otherwise the first English one.
    fun pickEnglishLocale(languages: List<String>): String? {
        // Tags are compared after turning '_' into '-' and lowercasing. "en_GB" and "EN-us" match,
        // but "eng" does not.
        val english = languages.filter {
            val n = it.replace('_', '-').lowercase()
            n == "en" || n.startsWith("en-")
        }
        return english.firstOrNull { it.replace('_', '-').equals("en-US", ignoreCase = true) }
            ?: english.firstOrNull()
    }

    fun requestPackStatus(context: Context, callback: (PackStatus) -> Unit) {
        // Below API 33 the callback runs at once with Unsupported. Otherwise the check is posted
        // to the handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { callback(PackStatus.Unsupported); return }
        (handler.value as Handler).post(PackStatusCheck(0, context, callback))
    }

    // Checks the on-device English pack and asks Android for it when it is missing, then goes on
    // with [onReady] whatever the answer (a recognizer without the pack fails over to the next engine).
    fun ensureDownloaded(context: Context, onReady: () -> Unit) {
        requestPackStatus(context) { status ->
            if (status == PackStatus.Missing) (handler.value as Handler).post(PackDownloadRequest(context, 0))
            onReady()
        }
    }
}
