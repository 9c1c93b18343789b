package app.media

import android.net.Uri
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

    /**
     * Percent-decodes the last segment, keeping it raw if decoding fails; falls back to host, then
     * "video".
     */
    fun getDisplayName(uri: Uri): String =
        uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?.let { segment -> runCatching { URLDecoder.decode(segment, "UTF-8") }.getOrDefault(segment) }
            ?: uri.host
            ?: "video"

    /**
     * No dot gives ""; "Clip.MP4" gives "mp4".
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

    fun looksLikeSubtitle(bytes: ByteArray): Boolean {
        // Only the first 8192 bytes are checked, decoded as UTF-8.
        val text = String(bytes, 0, minOf(bytes.size, 8192))
        if (text.trim().startsWith("<")) {
            return text.contains("<sami", true) || text.contains("<tt", true)
        } else {
            // A timestamp like 00:01:02,500 suggests SRT or VTT; "Dialogue:" suggests ASS.
            val regex = Pattern.compile("\\d{1,2}:\\d{2}:\\d{2}[,.]\\d{1,3}")
            return regex.matcher(text).find() || text.contains("Dialogue:")
        }
    }
}

/** True for an http or https URI. */
fun Uri.isHttpScheme(): Boolean = MediaUris.isHttpScheme(this)
