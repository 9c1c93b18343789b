package app.player

import android.net.Uri
import analytics.Analytics
import app.matroska.SubtitleTrack
import app.network.LatencyProbe
import app.network.NetworkRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Writes the (possibly shifted) subtitle lines to [location] off the main
 * thread, shows a toast with the result and reports a
 * `player_subtitle_saved` event.
 */
internal class SubtitleSaveJob(
    private val owner: CaptionViewModel,
    private val offsetMs: Long,
    private val payload: List<Any?>,
    private val source: SubtitleTrack,
    private val location: Uri,
) {
    suspend fun run() {
        // Writing runs on the IO dispatcher so the caller's thread is not blocked by file access.
        val saveError = withContext(Dispatchers.IO) {
            WriteBytesToUriJob(payload, offsetMs, owner, location, null).run()
        }
        owner.showToast(
            ToastMessage(
                if (saveError != null) {
                    "ذخیره شد: $saveError"
                } else {
                    "زیرنویس ذخیره نشد"
                },
            ),
        )
        Analytics.capture(
            "player_subtitle_saved",
            mapOf(
                "ok" to (saveError != null),
                "shifted" to (offsetMs != 0L),
                "offset_ms" to offsetMs,
                "lines" to payload.size,
                "kind" to CaptionViewModel.subtitleKind(source),
            ),
        )
    }
}

/**
 * Runs [probe] with a 1500 ms deadline. When it does not answer in time (or
 * answers out of range), the backend host is measured as a reference and the
 * alternative route is preferred if the probe failed or took more than twice
 * the reference. The outcome is stored in [NetworkRoute], and the in-flight
 * flag is always cleared.
 */
internal class RouteCheckJob(
    private val probe: LatencyProbe,
    private val key: String,
) {
    suspend fun CoroutineScope.run() {
        try {
            val pending = async { probe.measureLatency() }
            // On timeout only this waiting block is cancelled; the async probe keeps running in
            // the receiver scope and is awaited again below.
            val quick = withTimeoutOrNull(1500L) { pending.await() }
            val preferFallback: Boolean
            // A negative answer counts as a failure, the same as no answer in time.
            if (quick != null && quick in 0L..1500L) {
                preferFallback = false
            } else {
                val reference = NetworkRoute.measureLatency("https://backend.example")
                val measured = pending.await()
                // Fallback wins when the probe failed, or took over 1500 ms and at least twice the
                // reference. Example: reference 400, probe 2000 gives 800 <= 2000, so fallback;
                // reference 1200 gives 2400 > 2000, so no fallback. A negative reference never
                // selects the fallback.
                preferFallback = reference >= 0L &&
                    (measured < 0L || measured > 1500L && reference * 2 <= measured)
            }
            NetworkRoute.preferFallback = preferFallback
            NetworkRoute.checkedAt = System.currentTimeMillis()
            NetworkRoute.checkedFor = key
        } finally {
            // Cleared in finally so a thrown or cancelled check never leaves the in-flight flag
            // set.
            NetworkRoute.checkInFlight.set(false)
        }
    }
}
