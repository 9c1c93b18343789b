/*
 * Runs as a two-argument callback, taking a RecognitionError and an integer error code, when a
 * Google engine fails. Only case 0 does anything. For a failure in the current session it drops
 * the controller's engine, logs the failure and records an analytics event with the engine label,
 * the lowercased error name and the code. It then sets the flag that keeps the failed engine from
 * being chosen again and, when English was missing, asks for the language pack. Finally it hands
 * over to onEngineFailed to pick the next engine.
 */
package app.captions

import android.os.Build
import android.util.Log
import analytics.Analytics

/**
 * A Google engine's failure (case 0): the message or English-pack request it calls for, then the
 * next engine.
 */
class GoogleFailureHandler(val generation: Int, val caseId: Int, val target: Any?, val payload: Any?) : Function2<Any?, Any?, Unit> {
    /**
     * Case 0: generation is the session generation the engine was started with, so a failure can
     * be matched against CaptionController.sessionId.
     */
    constructor(generation: Int, target: CaptionController, payload: CaptionEngineKind) : this(generation, 0, target, payload)

    /**
     * Any caseId other than 0 falls through and the call does nothing.
     */
    override fun invoke(p1: Any?, p2: Any?) { when (caseId) {
    0 -> {
            val controller = target as CaptionController
            val kind = payload as CaptionEngineKind
            val failure = p1 as RecognitionError
            val code = p2 as Int
             // A failure from an engine of an older session is ignored. stop() and each new
             // session bump sessionId, so the old generation no longer matches.
             if (generation == controller.sessionId) { controller.engine = null
                // The engine and its kind are cleared first, so the failed engine is no longer the
                // controller's current one.
                controller.engineKind.value = null
                Log.w("TarvoCaptions", "google ${kind.label} failed: $failure (error $code)")
                Analytics.capture(
                    "player_live_captions_google_failed",
                    mapOf(
                        "engine" to kind.label,
                        "reason" to failure.name.lowercase(),
                        "error" to code,
                    ),
                )
                // After an on-device failure, onDeviceFailed stays set until a pack check reports
                // Installed. Any other kind marks the network engine unavailable instead.
                if (kind == CaptionEngineKind.GoogleOnDevice) {
                    controller.onDeviceFailed = true
                    // This when has no else branch, so it covers every RecognitionError value and
                    // each on-device failure sets a message; only Unusable includes the numeric
                    // code.
                    controller.errorMessage.value = when (failure) {
                        RecognitionError.NoLanguage ->
                            "مدل گوگل انگلیسی ندارد؛ دانلودش از اندروید خواسته شد."
                        RecognitionError.NoPermission ->
                            "مدل گوگل روی این گوشی اجازه\u200cی میکروفون می\u200cخواهد."
                        RecognitionError.Unusable -> "مدل گوگل خطا داد (کد $code)."
                    }
                    // No English pack: ask for it and check again later.
                    if (failure == RecognitionError.NoLanguage) {
                        // The pack download request is posted only on API 33 or later; the 15 s
                        // recheck below is scheduled on every version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            (CaptionSupport.handler.value as android.os.Handler).post(PackDownloadRequest(controller.context, 0))
                        }
                        // Removing before posting keeps at most one pending packRecheck, so
                        // repeated failures never stack checks.
                        controller.mainHandler.removeCallbacks(controller.packRecheck)
                        controller.mainHandler.postDelayed(controller.packRecheck, 15_000)
                    }
                } else {
                    // With this set, onEngineFailed never picks GoogleNetwork again; nothing shown
                    // clears it.
                    controller.networkUnavailable = true
                }
                // Runs after the flags above are set, because onEngineFailed reads them to choose
                // the next engine.
                controller.onEngineFailed(generation) } }
}
}
}
