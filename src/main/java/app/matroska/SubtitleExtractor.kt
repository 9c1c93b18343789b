package app.matroska

import app.compose.lambdas.BoundLambda
import app.compose.lambdas.LambdaDispatcher
import app.player.ConditionSupplier
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object SubtitleExtractor {

    private val SUBTITLE_MIME_TYPES = setOf(
        "text/3gpp-tt",
        "application/x-quicktime-tx3g",
        "text/vtt",
        "application/x-subrip"
    )

    fun detectContainer(context: Context, uri: Uri): TrackSource {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val header = ByteArray(12)
                val n = stream.read(header)
                when {
                    // The first four bytes 1A 45 DF A3 are the EBML header ID that starts a
                    // Matroska file.
                    n >= 4 && header[0] == 0x1A.toByte() &&
                        header[1] == 0x45.toByte() &&
                        header[2] == 0xDF.toByte() &&
                        header[3] == 0xA3.toByte() -> TrackSource.Matroska
                    // Bytes 4..7 hold the type of the first MP4 box.
                    n >= 8 && String(header, 4, 4, Charsets.ISO_8859_1) in setOf("ftyp", "moov", "mdat", "wide", "free") ->
                        TrackSource.Mp4
                    else -> TrackSource.Other
                }
            } ?: TrackSource.Other
        } catch (e: Exception) {
            TrackSource.Other
        }
    }

    fun readMp4Tracks(context: Context, uri: Uri): List<SubtitleTrack> {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(context, uri, null)
            val result = ArrayList<SubtitleTrack>()
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                // Accepts any text/ MIME type plus the listed ones.
                if (!mime.startsWith("text/") && mime !in SUBTITLE_MIME_TYPES) continue
                val lang =
                    if (fmt.containsKey(MediaFormat.KEY_LANGUAGE))
                        fmt.getString(MediaFormat.KEY_LANGUAGE)
                    else null
                result.add(
                    SubtitleTrack(
                        id = "mp4:$i",
                        label = buildTrackLabel(null, lang, isForced = false),
                        language = lang,
                        source = EmbeddedTrack(
                            trackNumber = i.toLong(),
                            codecId = mime
                        ),
                        hasCues = true
                    )
                )
            }
            result
        } catch (e: Exception) {
            Log.w("PlayerSubs", "mp4 tracks failed", e)
            emptyList()
        } finally {
            extractor.release()
        }
    }

    fun loadMp4Cues(
        context: Context,
        uri: Uri,
        tracks: List<SubtitleTrack>,
        binder: BoundLambda,
        schedulerDependencies: ConditionSupplier
    ): Map<String, List<Cue>> {
        val wanted = tracks.mapNotNull { track ->
            val s = track.source
            if (s is EmbeddedTrack) s.trackNumber else null
        }.toSet()

        // Without embedded tracks the file is never opened.
        if (wanted.isEmpty()) return emptyMap()
        return when (detectContainer(context, uri)) {
            TrackSource.Matroska ->
                (readWithFileChannel(context, uri) { channel ->
                    LambdaDispatcher(wanted, binder, schedulerDependencies, 8).invoke(channel)
                } as Map<String, List<Cue>>?) ?: emptyMap()

            TrackSource.Mp4 -> {
                val result = LinkedHashMap<String, List<Cue>>()
                for (trackNum in wanted) {
                    val cues = extractMp4Cues(context, uri, trackNum.toInt())
                    // Keys match the "mp4:$i" ids that readMp4Tracks() assigns.
                    result["mp4:$trackNum"] = cues
                }
                binder(1.0f)
                result
            }

            else -> emptyMap()
        }
    }

    private fun extractMp4Cues(
        context: Context,
        uri: Uri,
        trackIndex: Int
    ): List<Cue> {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(context, uri, null)
            extractor.selectTrack(trackIndex)
            val buf = ByteBuffer.allocate(64 * 1024)
            val samples = ArrayList<Pair<Long, String>>()
            while (true) {
                buf.clear()
                val n = extractor.readSampleData(buf, 0)
                if (n < 0) break
                // sampleTime is in microseconds.
                val startMs = extractor.sampleTime / 1000
                val bytes = ByteArray(n)
                buf.get(bytes, 0, n)
                val text = decodeSubtitleText(bytes)
                samples.add(Pair(startMs, text))
                extractor.advance()
            }
            val cues = ArrayList<Cue>()
            for (i in samples.indices) {
                val (start, text) = samples[i]
                if (text.isBlank()) continue
                // Each cue ends where the next sample starts. Blank samples are skipped, but they
                // still end the cue before them. The last cue lasts 3000 ms.
                val end = samples.getOrNull(i + 1)?.first ?: (start + 3000)
                cues.add(Cue(start, end, text))
            }
            SubtitleText.adjustCues(cues)
        } catch (e: Exception) {
            Log.w("PlayerSubs", "mp4 cues failed", e)
            emptyList()
        } finally {
            extractor.release()
        }
    }

    fun buildTrackLabel(name: String?, language: String?, isForced: Boolean): String {
        val langName = LanguageUtils.languageName(language)
        val parts = listOfNotNull(
            name?.takeIf { it.isNotBlank() },
            langName?.takeIf { name == null || !name.endsWith(it, ignoreCase = true) }
        )
        // Used when there is neither a name nor a known language.
        val base = parts.joinToString(" · ").ifBlank { "زیرنویس داخل فیلم" }
        return if (isForced) "$base (اجباری)" else base
    }

    fun decodeSubtitleText(bytes: ByteArray): String {
        // Samples start with a 16-bit big-endian text length. For example, 00 03 41 42 43 decodes
        // to "ABC".
        if (bytes.size < 2) return bytes.toString(Charsets.UTF_8)
        val declaredLength =
            ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
        if (declaredLength == 0) return ""
        // A length larger than the payload makes the whole buffer decode as UTF-8, prefix
        // included.
        if (declaredLength > bytes.size - 2) return bytes.toString(Charsets.UTF_8)
        val start = 2
        return if (
            declaredLength >= 2 &&
            bytes[start] == 0xFE.toByte() &&
            bytes[start + 1] == 0xFF.toByte()
        ) {
            // An FE FF byte-order mark selects UTF-16. The two mark bytes are excluded from the
            // decoded text.
            String(bytes, start + 2, declaredLength - 2, Charsets.UTF_16)
        } else {
            String(bytes, start, declaredLength, Charsets.UTF_8)
        }
    }

    inline fun <T> readWithFileChannel(
        context: Context,
        uri: Uri,
        block: (FileChannel) -> T?
    ): T? {
        // Returns null when the provider gives no descriptor. Both the descriptor and the channel
        // are closed after block runs.
        return context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { channel -> block(channel) }
        }
    }
}
