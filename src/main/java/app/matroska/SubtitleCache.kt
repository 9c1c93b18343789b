package app.matroska

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import app.cues.CueCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

class SubtitleCache {

    val context: Context
    var cacheDir: File? = null

    constructor(context: Application) {
        this.context = context.applicationContext
        cacheDir = File(this.context.filesDir, "subtitle-cache").also { it.mkdirs() }
    }

    constructor(context: Context) {
        this.context = context
    }

    fun cueFile(mediaKey: String, trackId: String): File =
        File(cacheDir, "${mediaKey}_${trackId.replace(Regex(""), "_")}.cues")

    // Returns null when the file is missing or cannot be read
    fun readCues(mediaKey: String, trackId: String): List<Cue>? {
        val file = cueFile(mediaKey, trackId)
        if (!file.exists()) return null
        return runCatching {
            file.readText().lineSequence().mapNotNull { CueCodec.decodeLine(it) }.toList()
        }.getOrNull()
    }

    // Lazily created Volley cache dir.
    val volleyDir: File get() = cacheDir ?: File(context.cacheDir, "volley").also { cacheDir = it }

    @Throws(IOException::class)
    fun readSubtitleFile(uri: Uri, name: String): List<Cue> {
        val stream = context.contentResolver.openInputStream(uri) ?: return emptyList()
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(65536)
        var total = 0
        stream.use { input ->
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                buffer.write(chunk, 0, n)
                total += n
                if (total > 20 * 1024 * 1024) {
                    throw IllegalArgumentException("not a subtitle file")
                }
            }
        }
        val text = decodeBytes(buffer.toByteArray()).removePrefix("")
        val head = text.take(4000)
        val cues = when {
            head.trimStart().startsWith("") -> parseSrtCues(text)
            head.contains("[Script Info]", ignoreCase = true) ||
                head.contains("[V4+ Styles]", ignoreCase = true) ||
                head.contains("[V4 Styles]", ignoreCase = true) ||
                head.contains("[Events]", ignoreCase = true) -> parseAssEvents(text)
            head.contains("<SAMI>", ignoreCase = true) -> parseSamiCues(text)
            Regex("", RegexOption.MULTILINE).containsMatchIn(head) -> parseMicroDvdCues(text)
            name.endsWith("", ignoreCase = true) -> parseSrtCues(text)
            name.endsWith("", ignoreCase = true) ||
                name.endsWith("", ignoreCase = true) -> parseAssEvents(text)
            else -> parseBlockCues(text)
        }
        return SubtitleText.adjustCues(cues)
    }

    private fun parseSamiCues(text: String): ArrayList<Cue> {
        val matches = samiSyncRegex.findAll(text).toList()
        val cues = ArrayList<Cue>()
        matches.forEachIndexed { index, match ->
            val start = match.groupValues[1].toLong()
            // The body runs up to the next sync tag, or to the end of the text
            val bodyEnd = matches.getOrNull(index + 1)?.range?.first ?: text.length
            val body = text.substring(match.range.last + 1, bodyEnd)
            val cleaned = body
                .replace(Regex("", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("", RegexOption.IGNORE_CASE), "")
            val end = matches.getOrNull(index + 1)?.groupValues?.get(1)?.toLong() ?: (start + 3000)
            if (!cleaned.replace("", "").isBlank()) {
                cues.add(Cue(start, end, cleaned))
            }
        }
        return cues
    }

    private fun parseMicroDvdCues(text: String): ArrayList<Cue> {
        val cues = ArrayList<Cue>()
        var fps = 23.976
        for ((index, line) in text.replace("\r\n", "\n").split(*charArrayOf()).withIndex()) {
            val match = microDvdLineRegex.find(line.trim()) ?: continue
            val startFrame = match.groupValues[1].toLong()
            val endFrame = match.groupValues[2].toLongOrNull()
            val body = match.groupValues[3]
            // An early cue at frame 0 or 1 whose text is a number sets the frame rate
            if (index < 3 && startFrame <= 1L) {
                val rate = body.trim().toDoubleOrNull()
                if (rate != null && rate in 10.0..120.0) {
                    fps = body.trim().toDouble()
                    continue
                }
            }
            val startMs = (startFrame * 1000 / fps).toLong()
            val endMs = if (endFrame != null) (endFrame * 1000 / fps).toLong() else 0L
            val cleaned = body.replace('|', '\n').replace(Regex(""), "")
            cues.add(Cue(startMs, endMs, cleaned))
        }
        return cues
    }

    private fun parseBlockCues(text: String): ArrayList<Cue> {
        val timing = srtTimingRegex
        val cues = ArrayList<Cue>()
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())
        var i = 0
        while (i < lines.size) {
            val match = timing.find(lines[i])
            if (match == null) {
                i++
                continue
            }
            val groups = match.groupValues
            val start = parseTimestampMs(groups[1], groups[2], groups[3], groups[4])
            val end = parseTimestampMs(groups[5], groups[6], groups[7], groups[8])
            i++
            val body = ArrayList<String>()
            while (i < lines.size && !lines[i].isBlank()) {
                // A number line followed by a timing line starts the next cue
                if (i + 1 < lines.size && lines[i].trim().all { it.isDigit() } &&
                    timing.containsMatchIn(lines[i + 1])
                ) break
                if (timing.containsMatchIn(lines[i])) break
                body.add(lines[i])
                i++
            }
            cues.add(Cue(start, end, body.joinToString("\n")))
        }
        return cues
    }

    fun writeCues(mediaKey: String, trackId: String, cues: List<Cue>) {
        runCatching {
            cueFile(mediaKey, trackId).writeText(CueCodec.encode(cues))
        }.onFailure { Log.w("", "cache write failed", it) }
        cacheDir!!.listFiles()?.let { files ->
            files.sortedByDescending { it.lastModified() }.drop(200).forEach { it.delete() }
        }
    }

    private fun decodeBytes(bytes: ByteArray): String {
        // BOM sniffing
        when {
            bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
                return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
                return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
                return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        // Null-byte heuristic for UTF-16 without BOM
        if (bytes.size > 64) {
            val sample = minOf(bytes.size, 4096)
            var oddNulls = 0
            var evenNulls = 0
            for (i in 0 until sample) {
                if (bytes[i] == 0.toByte()) {
                    if (i % 2 == 0) evenNulls++ else oddNulls++
                }
            }
            if (oddNulls > sample / 4 && evenNulls < sample / 50)
                return String(bytes, Charsets.UTF_16LE)
            if (evenNulls > sample / 4 && oddNulls < sample / 50)
                return String(bytes, Charsets.UTF_16BE)
        }
        // Strict UTF-8 first — bails on any invalid byte sequence
        try {
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
        }
        // Heuristic: CP1256 vs CP1252
        var highBytes = 0
        var cp1256Like = 0
        for (b in bytes) {
            val u = b.toInt() and 0xFF
            if (u >= 0x80) {
                highBytes++
                if (u in 0xC1..0xFE) cp1256Like++
            }
        }
        return if (highBytes > 20 && cp1256Like * 10 > highBytes * 7) {
            String(bytes, LegacyCharsets.windows1256)
        } else {
            String(bytes, LegacyCharsets.windows1252)
        }
    }
}
