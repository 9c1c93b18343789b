// Stand-in for media3's androidx.media3.datasource.DefaultHttpDataSource (its Factory): fetches http(s) media with
// HttpURLConnection and the factory's user agent, timeouts and redirect rule.
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.PlaybackException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class DefaultHttpDataSource private constructor() {

    class Factory {
        private var userAgent: String? = null
        private var allowCrossProtocolRedirects = false
        private var connectTimeoutMs = 8_000
        private var readTimeoutMs = 8_000

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        fun setAllowCrossProtocolRedirects(allowCrossProtocolRedirects: Boolean) = apply { this.allowCrossProtocolRedirects = allowCrossProtocolRedirects }
        fun setConnectTimeoutMs(connectTimeoutMs: Int) = apply { this.connectTimeoutMs = connectTimeoutMs }
        fun setReadTimeoutMs(readTimeoutMs: Int) = apply { this.readTimeoutMs = readTimeoutMs }

        /** Writes the body at [uri] (at most [limit] bytes) to [target]; failures are PlaybackExceptions with IO codes. */
        internal fun download(uri: Uri, target: File, limit: Long) {
            var url = URL(uri.toString())
            var redirects = 0
            try {
                while (true) {
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = connectTimeoutMs
                    connection.readTimeout = readTimeoutMs
                    userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                    val code = connection.responseCode
                    // HttpURLConnection follows redirects within one protocol; one to the other protocol is followed here.
                    val location = connection.getHeaderField("Location")
                    // After 20 followed redirects the next 3xx ends as a bad-status error here,
                    // while media3 reports too many redirects as a failed network connection.
                    if (code in 300..399 && location != null && allowCrossProtocolRedirects && redirects++ < 20) {
                        connection.disconnect()
                        url = URL(url, location)
                        continue
                    }
                    if (code !in 200..299) {
                        connection.disconnect()
                        throw PlaybackException("Response code: $code", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                    }
                    connection.inputStream.use { input ->
                        target.outputStream().use { output ->
                            val chunk = ByteArray(64 * 1024)
                            var total = 0L
                            // The body is cut off without an error once limit is reached, and
                            // whole chunks can take it up to 64 KB past limit, while media3 has no
                            // such cap.
                            while (total < limit) {
                                val n = input.read(chunk)
                                if (n < 0) break
                                output.write(chunk, 0, n)
                                total += n
                            }
                        }
                    }
                    return
                }
            } catch (e: SocketTimeoutException) {
                throw PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)
            } catch (e: IOException) {
                throw PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            }
        }
    }
}
