/*
 * Fetches a JSON config over HTTP on the IO dispatcher and passes the body to AppConfigIo.parse. A
 * non-200 status yields null, and any thrown failure is logged as a warning and also becomes null.
 */
package app.playback

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the hosted app config.
 */
object UpdateChecker {

    /** `null` on any failure. */
    suspend fun check(): AppConfig? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL("https://updates.example/app/app-config.json").openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("Cache-Control", "no-cache")
            try {
                // Any other status skips reading the body; the finally block disconnects in both
                // cases.
                if (conn.responseCode == 200) {
                    AppConfigIo.parse(conn.inputStream.bufferedReader().use { it.readText() })
                } else {
                    null
                }
            } finally {
                conn.disconnect()
            }
        }.onFailure { Log.w("ViwaUpdate", "update check failed", it) }.getOrNull()
    }

}
