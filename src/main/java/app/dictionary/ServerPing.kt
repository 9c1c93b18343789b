/*
 * Checks server reachability with one timed request to the ping endpoint. Volatile fields, an
 * atomic flag and an IO coroutine scope hold ping state shared across threads.
 */
package app.dictionary

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Volatile
private var pingUrl: String? = null

@Volatile
private var lastPingMillis: Long = 0L

@Volatile
private var stopPings: Boolean = false

private val pinging = AtomicBoolean(false)
/**
 * With a SupervisorJob, one failing child coroutine does not cancel the others in this scope.
 */
private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * One ping via raw HttpURLConnection.
 * Returns elapsed ms, or -1 on failure. <500 = reachable (401 counts).
 */
private fun ping(baseUrl: String): Long {
    val started = System.currentTimeMillis()
    return try {
        val url = URL("$baseUrl/api/v1/ping")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
            useCaches = false
        }
        try {
            // Reading the code performs the request, and a timeout or connection error falls
            // through to the catch as -1.
            val code = conn.responseCode
            // For example, a 401 after 120 ms returns 120, while a 503 returns -1.
            if (code < 500) System.currentTimeMillis() - started else -1L
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        -1L
    }
}
