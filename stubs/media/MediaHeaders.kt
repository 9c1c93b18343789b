// Stand-in helper (no library): reads a media file's duration, picture size and audio tracks from its container header,
// for the media3 player stand-in and the media-store stand-in. Containers read: WAV (RIFF fmt/data), MP4/MOV/3GP (moov
// mvhd and tkhd boxes; a trak whose hdlr is 'soun' is an audio track, its language in mdhd) and Matroska/WebM (Segment
// Info Duration x TimecodeScale, Video PixelWidth/PixelHeight; a TrackEntry of TrackType 2 with Language and Name is an
// audio track). Nothing is decoded.
package media

import java.io.File
import java.io.RandomAccessFile

object MediaHeaders {

    /** [width] and [height] are 0 when the file has no picture; [audio]: each audio track's language and name. */
    data class Info(val durationMs: Long, val width: Int, val height: Int, val mime: String,
                    val audio: List<Pair<String?, String?>> = emptyList())

    /** The PCM layout of a WAV file: [dataOffset] and [dataSize] locate its samples. */
    data class Wav(val sampleRate: Int, val channels: Int, val bitsPerSample: Int, val floatSamples: Boolean,
                   val dataOffset: Long, val dataSize: Long) {
        val bytesPerFrame: Int get() = channels * (bitsPerSample / 8)
        val durationMs: Long get() = if (bytesPerFrame == 0 || sampleRate == 0) 0 else dataSize / bytesPerFrame * 1000 / sampleRate
    }

    /** Null when the file is missing, unreadable or of another container. */
    fun read(file: File): Info? = try {
        RandomAccessFile(file, "r").use { f ->
            val head = ByteArray(12)
            if (f.length() < 12) return null
            f.readFully(head)
            val tag = String(head, 0, 4, Charsets.ISO_8859_1)
            val sub = String(head, 8, 4, Charsets.ISO_8859_1)
            when {
                tag == "RIFF" && sub == "WAVE" -> wav(f)?.let { Info(it.durationMs, 0, 0, "audio/wav") }
                String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> mp4(f)
                head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() && head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte() -> matroska(f)
                else -> null
            }
        }
    } catch (_: java.io.IOException) {
        null
    }

    /** The PCM layout of a WAV file (PCM 8/16/24/32-bit or float), or null for anything else. */
    fun wav(file: File): Wav? = try {
        RandomAccessFile(file, "r").use { wav(it) }
    } catch (_: java.io.IOException) {
        null
    }

    private fun wav(f: RandomAccessFile): Wav? {
        f.seek(12)
        var format = -1
        var channels = 0
        var rate = 0
        var bits = 0
        while (f.filePointer + 8 <= f.length()) {
            val id = fourCc(f)
            val size = le32(f)
            val start = f.filePointer
            when (id) {
                "fmt " -> {
                    format = le16(f)
                    channels = le16(f)
                    rate = le32(f).toInt()
                    f.skipBytes(6)
                    bits = le16(f)
                    // WAVE_FORMAT_EXTENSIBLE: the real format is the first two bytes of the sub-format GUID.
                    if (format == 0xFFFE && size >= 26) {
                        f.skipBytes(8)
                        format = le16(f)
                    }
                }
                "data" -> {
                    // Only integer PCM (format 1) and float (format 3) are accepted, so A-law,
                    // µ-law and IMA ADPCM files give null here, though media3's WavExtractor plays
                    // them.
                    if (format != 1 && format != 3 || channels == 0 || bits == 0) return null
                    return Wav(rate, channels, bits, format == 3, start, minOf(size, f.length() - start))
                }
            }
            f.seek(start + size + (size and 1))
        }
        return null
    }

    private fun mp4(f: RandomAccessFile): Info? {
        val moov = box(f, 0, f.length(), "moov") ?: return null
        val mvhd = box(f, moov.first, moov.second, "mvhd") ?: return null
        f.seek(mvhd.first)
        val version = f.read()
        f.skipBytes(3)
        val scale: Long
        val duration: Long
        if (version == 1) {
            f.skipBytes(16)
            scale = f.readInt().toLong() and 0xFFFFFFFFL
            duration = f.readLong()
        } else {
            f.skipBytes(8)
            scale = f.readInt().toLong() and 0xFFFFFFFFL
            duration = f.readInt().toLong() and 0xFFFFFFFFL
        }
        var width = 0
        var height = 0
        val audio = ArrayList<Pair<String?, String?>>()
        var pos = moov.first
        while (true) {
            val trak = box(f, pos, moov.second, "trak") ?: break
            pos = trak.second
            val mdia = box(f, trak.first, trak.second, "mdia")
            val mdhd = mdia?.let { box(f, it.first, it.second, "mdhd") }
            val hdlr = mdia?.let { box(f, it.first, it.second, "hdlr") }
            if (mdhd != null && hdlr != null && f.apply { seek(hdlr.first + 8) }.let(::fourCc) == "soun") {
                // The language: three letters of 5 bits each (+ 0x60) after mdhd's times, timescale and duration.
                f.seek(mdhd.first)
                f.seek(mdhd.first + if (f.read() == 1) 32 else 20)
                val code = f.readUnsignedShort()
                audio += Pair(String(CharArray(3) { ((code shr 10 - 5 * it and 31) + 0x60).toChar() }), null)
            }
            if (width > 0) continue
            val tkhd = box(f, trak.first, trak.second, "tkhd") ?: continue
            // The track's width and height are the header's last eight bytes, 16.16 fixed point.
            f.seek(tkhd.second - 8)
            width = f.readInt() ushr 16
            height = f.readInt() ushr 16
        }
        val ms = if (scale > 0 && duration != -1L && duration != 0xFFFFFFFFL) duration * 1000 / scale else 0
        return Info(ms, width, height, if (width > 0) "video/mp4" else "audio/mp4", audio)
    }

    /** The first box of [type] between [from] and [to]: the range of its body. */
    private fun box(f: RandomAccessFile, from: Long, to: Long, type: String): Pair<Long, Long>? {
        var pos = from
        while (pos + 8 <= to) {
            f.seek(pos)
            var size = f.readInt().toLong() and 0xFFFFFFFFL
            val name = fourCc(f)
            var header = 8L
            if (size == 1L) {
                size = f.readLong()
                header = 16
            } else if (size == 0L) {
                size = to - pos
            }
            if (size < header) return null
            if (name == type) return Pair(pos + header, minOf(pos + size, to))
            pos += size
        }
        return null
    }

    private fun matroska(f: RandomAccessFile): Info? {
        f.seek(0)
        val header = element(f) ?: return null
        var docType = "matroska"
        children(f, header) { id, end ->
            if (id == 0x4282L) docType = String(ByteArray((end - f.filePointer).toInt()).also { f.readFully(it) }, Charsets.US_ASCII)
            true
        }
        f.seek(header.second)
        val segment = element(f)?.takeIf { it.first == 0x18538067L } ?: return null
        var scale = 1_000_000L
        var duration = -1.0
        var width = 0
        var height = 0
        val audio = ArrayList<Pair<String?, String?>>()
        children(f, segment) { id, end ->
            when (id) {
                0x1549A966L -> children(f, Pair(id, end)) { child, childEnd ->
                    when (child) {
                        0x2AD7B1L -> scale = uint(f, childEnd)
                        0x4489L -> duration = if (childEnd - f.filePointer == 4L) f.readFloat().toDouble() else f.readDouble()
                    }
                    true
                }
                0x1654AE6BL -> children(f, Pair(id, end)) { entry, entryEnd ->
                    var type = 0L
                    // A TrackEntry without a Language element stays null here, whereas the
                    // Matroska default, which media3's MatroskaExtractor also applies, is eng.
                    var language: String? = null
                    var name: String? = null
                    if (entry == 0xAEL) children(f, Pair(entry, entryEnd)) { part, partEnd ->
                        when (part) {
                            0x83L -> type = uint(f, partEnd)
                            0x22B59CL -> language = String(ByteArray((partEnd - f.filePointer).toInt()).also { f.readFully(it) }, Charsets.US_ASCII)
                            0x536EL -> name = String(ByteArray((partEnd - f.filePointer).toInt()).also { f.readFully(it) }, Charsets.UTF_8)
                        }
                        if (part == 0xE0L && width == 0) children(f, Pair(part, partEnd)) { v, vEnd ->
                            when (v) {
                                0xB0L -> width = uint(f, vEnd).toInt()
                                0xBAL -> height = uint(f, vEnd).toInt()
                            }
                            true
                        }
                        true
                    }
                    if (type == 2L) audio += Pair(language, name)
                    true
                }
            }
            // The clusters hold the frames: the header elements come before them.
            id != 0x1F43B675L
        }
        val ms = if (duration > 0) (duration * scale / 1_000_000).toLong() else 0
        val kind = if (width > 0) "video" else "audio"
        return Info(ms, width, height, if (docType == "webm") "$kind/webm" else "$kind/x-matroska", audio)
    }

    /** Reads an element header at the file pointer: its id and the end of its body (the pointer is then at the body). */
    private fun element(f: RandomAccessFile): Pair<Long, Long>? {
        if (f.filePointer >= f.length()) return null
        val id = vint(f, keepMarker = true) ?: return null
        val size = vint(f, keepMarker = false) ?: return null
        val end = if (size < 0) f.length() else minOf(f.filePointer + size, f.length())
        return Pair(id, end)
    }

    /** Visits the children of [parent] (id, body end); [visit] returns false to stop. */
    private fun children(f: RandomAccessFile, parent: Pair<Long, Long>, visit: (Long, Long) -> Boolean) {
        while (f.filePointer < parent.second) {
            val child = element(f) ?: return
            val body = f.filePointer
            if (!visit(child.first, child.second)) return
            f.seek(maxOf(child.second, body))
        }
        f.seek(parent.second)
    }

    /** An EBML variable-length integer; a size with all value bits set (unknown) gives -1. */
    private fun vint(f: RandomAccessFile, keepMarker: Boolean): Long? {
        val first = f.read()
        if (first <= 0) return null
        var length = 1
        while (length <= 8 && first and (0x80 shr (length - 1)) == 0) length++
        if (length > 8) return null
        var value = if (keepMarker) first.toLong() else (first and (0xFF shr length)).toLong()
        var allOnes = value == (0xFF shr length).toLong()
        repeat(length - 1) {
            val b = f.read()
            if (b < 0) return null
            if (b != 0xFF) allOnes = false
            value = value shl 8 or b.toLong()
        }
        return if (!keepMarker && allOnes) -1 else value
    }

    private fun uint(f: RandomAccessFile, end: Long): Long {
        var value = 0L
        while (f.filePointer < end) value = value shl 8 or f.read().toLong()
        return value
    }

    private fun fourCc(f: RandomAccessFile) = String(ByteArray(4).also { f.readFully(it) }, Charsets.ISO_8859_1)

    private fun le16(f: RandomAccessFile) = f.read() or (f.read() shl 8)

    private fun le32(f: RandomAccessFile) = (le16(f).toLong() or (le16(f).toLong() shl 16))
}
