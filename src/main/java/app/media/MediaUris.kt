/*
 * Derives display names and extensions from URIs, extracts web addresses from text, and fetches
 * subtitles stored beside remote videos: fetchSidecarSubtitles builds one address per suffix, and
 * downloadFile reuses a cached copy or else downloads, caps and sniffs each one with
 * looksLikeSubtitle.
 */
package app.media

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.regex.Pattern

object MediaUris {
    val videoExtensions =
        setOf(
            "mkv",
            "mp4",
            "m4v",
            "avi",
            "mov",
            "webm",
            "ts",
            "m2ts",
            "wmv",
            "flv",
            "3gp",
            "mpg",
            "mpeg",
            "m3u8",
            "mpd",
        )

    fun getDisplayName(uri: Uri): String =
        uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?.let { segment -> runCatching { URLDecoder.decode(segment, "UTF-8") }.getOrDefault(segment) }
            ?: uri.host
            ?: "video"

    /**
     * Empty without a dot; Clip.MKV gives mkv.
     */
    fun getFileExtension(uri: Uri): String =
        getDisplayName(uri).substringAfterLast('.', "").lowercase(Locale.ROOT)

    val urlPattern = Regex("https?://[^\\s<>\"'«»]+")
    fun parseHttpUri(text: String?): Uri? {
        return urlPattern.find(text ?: return null)?.value?.trimEnd('.', ',', ')', ']', '!', '?', '،', '؛')
            ?.let(Uri::parse)?.takeIf(::isHttpScheme)?.takeIf { !it.host.isNullOrBlank() }
    }

    fun isHttpScheme(uri: Uri): Boolean =
        uri.scheme.equals("http", true) || uri.scheme.equals("https", true)

    /** Text tracks come inside the file itself, not from an HLS or DASH manifest. */
    fun supportsEmbeddedSubtitles(uri: Uri): Boolean = getFileExtension(uri) !in setOf("m3u8", "mpd")

    val subtitleSuffixes =
        listOf(".srt", ".en.srt", ".eng.srt", ".English.srt", ".fa.srt", ".per.srt", ".Persian.srt", ".vtt", ".ass")

    /** Subtitle files beside a remote video: each of [subtitleSuffixes] in place of its extension, kept in the cache folder. */
    suspend fun fetchSidecarSubtitles(uri: Uri, context: Context, key: String): List<File> {
        val base = uri.buildUpon().clearQuery().fragment(null).build().toString().substringBeforeLast('.')
        val dir = File(context.cacheDir, "sidecar-subtitles").apply { mkdirs() }
        // Suffixes are tried in order, one at a time; each is cached as key-suffix with the
        // suffix's leading dot removed, and failures are dropped.
        return subtitleSuffixes.mapNotNull { downloadFile(dir, key, it.removePrefix("."), Uri.parse(base + it)) }
    }

    fun looksLikeSubtitle(bytes: ByteArray): Boolean {
        val text = String(bytes, 0, minOf(bytes.size, 8192))
        // Checks only the first 8192 bytes: markup needs a SAMI or TT tag, plain text an SRT/VTT
        // timestamp like 00:01:02,500 or an ASS Dialogue line.
        if (text.trim().startsWith("<")) {
            return text.contains("<sami", true) || text.contains("<tt", true)
        } else {
            val regex = Pattern.compile("\\d{1,2}:\\d{2}:\\d{2}[,.]\\d{1,3}")
            return regex.matcher(text).find() || text.contains("Dialogue:")
        }
    }
}

/** True for an http or https URI. */
fun Uri.isHttpScheme(): Boolean = MediaUris.isHttpScheme(this)

private val MAX_DOWNLOAD_BYTES = 3L * 1024 * 1024

internal suspend fun downloadFile(dir: File, name: String, ext: String, url: Uri): File? {
    val file = File(dir, "$name-$ext")
    // A non-empty file from an earlier fetch is returned without any network request.
    if (file.length() > 0) return file
    val conn = URL(url.toString()).openConnection() as HttpURLConnection
    conn.connectTimeout = 4000
    conn.readTimeout = 5000
    conn.instanceFollowRedirects = true
    conn.setRequestProperty("User-Agent", "VideoApp/0.2.6 (Android)")
    val contents: ByteArray? = try {
        val code = conn.responseCode
        if (code !in 200..299) return null
        val contentType = (conn.contentType ?: "").lowercase(Locale.ROOT)
        if (contentType.startsWith("text/html") || contentType.startsWith("video/") || contentType.startsWith("image/")) return null
        // An unknown length reads as -1 and passes; the loop below stops one buffer past the cap
        // and then rejects the body.
        if (conn.contentLengthLong > MAX_DOWNLOAD_BYTES) return null
        conn.inputStream.use { input ->
            val stream = ByteArrayOutputStream()
            val buffer = ByteArray(16384)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                stream.write(buffer, 0, read)
                if (stream.size() > MAX_DOWNLOAD_BYTES) break
            }
            if (stream.size() > MAX_DOWNLOAD_BYTES) return null
            stream.toByteArray()
        }.takeIf { MediaUris.looksLikeSubtitle(it) }
    } catch (_: Exception) {
        null
    } finally {
        // Runs on the early returns and on exceptions as well.
        conn.disconnect()
    }
    if (contents == null) return null
    file.writeBytes(contents)
    return file
}
