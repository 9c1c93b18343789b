package app.player

import app.network.LatencyProbe
import app.network.NetworkRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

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
