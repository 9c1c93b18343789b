/*
 * Lists subtitle tracks in a video behind a content Uri and reads their cues, choosing MP4 or
 * Matroska handling from the file's first bytes. MP4 tracks go through MediaExtractor, one
 * extractor per track. Matroska files go through a FileChannel and MatroskaSubtitleParser: its
 * track table is read first, then clusters are scanned and each block is handed to parseBlock,
 * which fills per-track cue lists. Results are keyed "mp4:<index>" or "mkv:<track number>"; only
 * the Matroska scan polls progress and cancellation while running.
 */
package app.matroska

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object SubtitleExtractor {

    private val SUBTITLE_MIME_TYPES = setOf(
        "text/3gpp-tt",
        "application/x-quicktime-tx3g",
        "text/vtt",
        "application/x-subrip"
    )

    enum class Container { MKV, MP4, OTHER }

    /**
     * Any failure, a null stream or a short header yields OTHER.
     */
    fun detectContainer(context: Context, uri: Uri): Container {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val header = ByteArray(12)
                val n = stream.read(header)
                when {
                    n >= 4 && header[0] == 0x1A.toByte() &&
                        header[1] == 0x45.toByte() &&
                        header[2] == 0xDF.toByte() &&
                        header[3] == 0xA3.toByte() -> Container.MKV
                    // Bytes 4 to 7 hold the first ISO box type.
                    n >= 8 && String(header, 4, 4, Charsets.ISO_8859_1) in setOf("ftyp", "moov", "mdat", "wide", "free") ->
                        Container.MP4
                    else -> Container.OTHER
                }
            } ?: Container.OTHER
        } catch (e: Exception) {
            Container.OTHER
        }
    }

    fun readMp4Tracks(context: Context, uri: Uri): List<SubtitleTrack> {
        val extractor = MediaExtractor()
        // Failures are logged and give an empty list; the extractor is released either way.
        return try {
            extractor.setDataSource(context, uri, null)
            val result = ArrayList<SubtitleTrack>()
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("text/") && mime !in SUBTITLE_MIME_TYPES) continue
                val lang =
                    if (fmt.containsKey(MediaFormat.KEY_LANGUAGE))
                        fmt.getString(MediaFormat.KEY_LANGUAGE)
                    else null
                // The track index becomes both the id suffix and trackNumber, which
                // loadEmbeddedCues later uses as the extractor index.
                result.add(
                    SubtitleTrack(
                        id = "mp4:$i",
                        label = buildTrackLabel(null, lang, isForced = false),
                        language = lang,
                        source = EmbeddedTrack(
                            trackNumber = i.toLong(),
                            codec = mime
                        ),
                        isText = true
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

    fun loadEmbeddedCues(
        context: Context,
        uri: Uri,
        tracks: List<SubtitleTrack>,
        onProgress: (Float) -> Unit,
        isCancelled: () -> Boolean
    ): Map<String, List<Cue>> {
        // Only EmbeddedTrack sources count; their trackNumber is matched against parser track
        // numbers for Matroska and used as the extractor index for MP4.
        val wanted = tracks.mapNotNull { track ->
            val s = track.source
            if (s is EmbeddedTrack) s.trackNumber else null
        }.toSet()

        if (wanted.isEmpty()) return emptyMap()
        return when (detectContainer(context, uri)) {
            // A null descriptor from the provider becomes an empty map.
            Container.MKV ->
                readWithFileChannel(context, uri) { channel ->
                    parseMkvSubtitles(channel, wanted, onProgress, isCancelled)
                } ?: emptyMap()

            Container.MP4 -> {
                val result = LinkedHashMap<String, List<Cue>>()
                // Each MP4 track reopens the file; progress jumps straight to 1 and cancellation
                // is not checked here.
                for (trackNum in wanted) {
                    val cues = extractMp4Cues(context, uri, trackNum.toInt())
                    result["mp4:$trackNum"] = cues
                }
                onProgress(1.0f)
                result
            }

            else -> emptyMap()
        }
    }

    /**
     * Collects every sample of one track, then turns them into cues; errors are logged and give an
     * empty list.
     */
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
                // Sample time is in microseconds, so 2500000 becomes 2500 ms.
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
                // A cue ends where the next sample starts, blank or not; the last one lasts 3000
                // ms. Samples at 1000 "Hi" and 2500 "" give one cue from 1000 to 2500.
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

    /**
     * Joins the non-blank name and the language display name with " · ", dropping the language
     * when the name already ends with it; with neither, a Persian default label is used.
     */
    fun buildTrackLabel(name: String?, language: String?, isForced: Boolean): String {
        val langName = LanguageUtils.languageName(language)
        val parts = listOfNotNull(
            name?.takeIf { it.isNotBlank() },
            langName?.takeIf { name == null || !name.endsWith(it, ignoreCase = true) }
        )
        val base = parts.joinToString(" · ").ifBlank { "زیرنویس داخل فیلم" }
        // Forced tracks get a Persian suffix in parentheses.
        return if (isForced) "$base (اجباری)" else base
    }

    /**
     * Reads a big-endian 16-bit text length, then that many bytes, as UTF-16 after an FE FF mark
     * or UTF-8 otherwise; 00 02 48 69 gives "Hi".
     */
    fun decodeSubtitleText(bytes: ByteArray): String {
        if (bytes.size < 2) return bytes.toString(Charsets.UTF_8)
        val declaredLength =
            ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
        if (declaredLength == 0) return ""
        // A length running past the data falls back to decoding the whole array, prefix included,
        // as UTF-8.
        if (declaredLength > bytes.size - 2) return bytes.toString(Charsets.UTF_8)
        val start = 2
        return if (
            declaredLength >= 2 &&
            bytes[start] == 0xFE.toByte() &&
            bytes[start + 1] == 0xFF.toByte()
        ) {
            String(bytes, start + 2, declaredLength - 2, Charsets.UTF_16)
        } else {
            String(bytes, start, declaredLength, Charsets.UTF_8)
        }
    }

    /**
     * Reads the track table, then walks clusters from the first cluster to the segment end,
     * parsing blocks of the wanted text tracks into per-track cue lists that are sorted and tidied
     * at the end.
     */
    fun parseMkvSubtitles(channel: FileChannel, keep: Set<Long>, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): Map<String, List<Cue>> {
        val parser = MatroskaSubtitleParser(channel)
        parser.parseSubtitleTracks()
        val elementIds = MatroskaSubtitleParser.KNOWN_ELEMENT_IDS
        val allTracks = parser.tracks
        // Parse again when the first pass found no tracks.
        if (allTracks.isEmpty()) {
            parser.parseSubtitleTracks()
        }
        // Only text tracks are kept; an empty keep set means all of them.
        val tracks = allTracks.values.filter { it.isText && (keep.isEmpty() || keep.contains(it.number)) }
        val tracksByNumber = LinkedHashMap(tracks.associateBy { it.number })
        // Every kept track starts with an empty list, so a track without blocks still appears in
        // the result.
        val cuesByTrack = LinkedHashMap<Long, MutableList<Cue>>(tracksByNumber.keys.associateWith { ArrayList<Cue>() })
        // If the scan is cancelled this stays pointed at the raw lists, so the caller gets the
        // cues found so far, unsorted and unadjusted.
        var result: Map<Long, List<Cue>> = cuesByTrack

        if (tracksByNumber.isNotEmpty()) {
            val firstClusterPosition = parser.firstClusterPosition
            val reader = parser.reader
            // A negative firstClusterPosition means none was recorded, so scanning starts at the segment
            // start.
            reader.position = if (firstClusterPosition < 0L) parser.segmentStart else firstClusterPosition
            val fileEnd = reader.size
            var elemCount = 0
            var lastProgressNano = 0L
            var cancelled = false

            scan@ while (true) {
                val elementStart = reader.position
                if (elementStart >= parser.segmentEnd) break
                val id = reader.tryReadElementId()
                // -1 stands both for an unknown size and for one that could not be read.
                val size = if (id != null) {
                    try {
                        reader.readSize()
                    } catch (e: IOException) {
                        -1L
                    }
                } else {
                    -1L
                }

                // Clusters, the parser's known ids, 236 and 191 are handled below; any other id,
                // or none at all, is treated as lost sync.
                if (id == null || id != MatroskaSubtitleParser.CLUSTER && id !in elementIds && id != 236L && id != 191L) {
                    // Unrecognised data: search forward for the resync marker and continue there.
                    val marker = MatroskaSubtitleParser.CLUSTER_ID_BYTES
                    // Starting one byte past the failed element keeps the search from finding the
                    // same spot again.
                    var searchPos = elementStart + 1L
                    val buffer = ByteArray(65536)
                    var found: Long? = null
                    search@ while (searchPos < fileEnd) {
                        var read = reader.channel.read(ByteBuffer.wrap(buffer), searchPos)
                        if (read <= 0) break
                        // Windows start at 0 through read-4 so all four marker bytes lie inside
                        // the data read.
                        val last = read - 4
                        if (last >= 0) {
                            for (i in 0..last) {
                                var j = 0
                                while (j < 4 && buffer[i + j] == marker[j]) j++
                                if (j >= 4) {
                                    found = searchPos + i
                                    break@search
                                }
                            }
                        }
                        // Overlap consecutive reads so a marker split across them is still found.
                        read -= 3
                        // Stepping back 3 rechecks the last three bytes, so a 65536-byte read
                        // advances 65533; the step stays at least 1 so the search always moves.
                        if (read < 1) read = 1
                        searchPos += read.toLong()
                    }
                    // No marker before the file end ends the scan.
                    if (found == null) break
                    reader.position = found
                    continue
                }

                val contentStart = reader.position
                if (id == MatroskaSubtitleParser.CLUSTER) {
                    val unknownSize = size == -1L
                    // An unknown-size cluster runs until a known top-level id appears inside it,
                    // bounded by the segment end.
                    val clusterEnd = if (unknownSize) parser.segmentEnd else contentStart + size
                    // Blocks seen before an id-231 element use 0.
                    var clusterTime = 0L
                    while (true) {
                        val childStart = reader.position
                        if (childStart >= clusterEnd) break
                        val childId = try {
                            reader.tryReadElementId()
                        } catch (e: IOException) {
                            null
                        } ?: break
                        // Rewinding to childStart lets the outer loop read that element itself.
                        if (unknownSize && childId in elementIds) {
                            reader.position = childStart
                            break
                        }
                        val childSize = try {
                            reader.readSize()
                        } catch (e: IOException) {
                            -1L
                        }
                        if (childSize == -1L || childSize > fileEnd) {
                            // An unreadable or oversized child ends the cluster: a known-size one
                            // jumps to its end, an unknown-size one resumes one byte on, where the
                            // outer loop reads again and resyncs if the id is unrecognised.
                            reader.position = if (unknownSize) childStart + 1L else clusterEnd
                            break
                        }
                        val childContent = reader.position
                        if (childId == 231L) {
                            try {
                                // Id 231 holds the cluster's base time as a big-endian unsigned
                                // value; a failed read keeps the previous one.
                                clusterTime = reader.readUnsigned(childSize.toInt())
                            } catch (e: IOException) {
                            }
                        } else if (childId == 163L) {
                            try {
                                // Id 163 is a block on its own, passed with no duration.
                                parser.parseBlock(childContent, childSize, clusterTime, null, tracksByNumber, cuesByTrack)
                            } catch (e: IOException) {
                            }
                        } else if (childId == 160L) {
                            // Id 160 groups a block (161) with an optional duration (155); both
                            // are collected first so a duration after the block still applies.
                            val groupEnd = childContent + childSize
                            var blockSize = 0L
                            var blockStart = -1L
                            var duration: Long? = null
                            try {
                                while (reader.position < groupEnd) {
                                    val innerId = reader.tryReadElementId() ?: break
                                    val innerSize = reader.readSize()
                                    if (innerSize == -1L) break
                                    val innerContent = reader.position
                                    if (innerId == 161L) {
                                        blockSize = innerSize
                                        blockStart = innerContent
                                    } else if (innerId == 155L) {
                                        duration = reader.readUnsigned(innerSize.toInt())
                                    }
                                    // Each inner child is skipped by its size whether or not it
                                    // was read.
                                    reader.position = innerContent + innerSize
                                }
                                if (blockStart >= 0L) {
                                    reader.position = blockStart
                                    parser.parseBlock(blockStart, blockSize, clusterTime, duration, tracksByNumber, cuesByTrack)
                                }
                            } catch (e: IOException) {
                            }
                        }
                        // Always skipping by declared size keeps the walk aligned even when a
                        // handler failed partway.
                        reader.position = childContent + childSize

                        elemCount++
                        if (elemCount and 0x3FF == 0) {
                            if (isCancelled()) {
                                cancelled = true
                                break@scan
                            }
                            val now = System.nanoTime()
                            if (now - lastProgressNano > 150_000_000L) {
                                onProgress((reader.position.toFloat() / fileEnd).coerceIn(0.0f, 1.0f))
                                lastProgressNano = now
                            }
                        }
                    }
                    if (!unknownSize) {
                        // A known-size cluster resumes exactly at its declared end; an
                        // unknown-size one resumes wherever the child loop stopped.
                        reader.position = clusterEnd
                    }
                    continue
                }
                if (size != -1L) {
                    // Other recognised elements are skipped by size; one of unknown size ends the
                    // scan.
                    reader.position = contentStart + size
                    continue
                }
                break
            }

            if (!cancelled) {
                onProgress(1f)
                result = cuesByTrack.entries.associate { (track, trackCues) ->
                    tracksByNumber.getValue(track)
                    val sorted = trackCues.sortedBy { it.startMs }

                    // Cues whose end is not after their start get a fallback end time.
                    val fixed = sorted.mapIndexed { i, c ->
                        if (c.endMs > c.startMs) return@mapIndexed c
                        val next = sorted.getOrNull(i + 1)
                        // End is the next start or start+3000, capped at start+5000, and at least
                        // start+700: start 10000 gives 10700 with next at 10200, 15000 with next
                        // at 20000, 13000 with no next.
                        var end = Math.min(next?.startMs ?: (3000 + c.startMs), 5000 + c.startMs)
                        val minimumEnd = c.startMs + 700
                        if (end < minimumEnd) {
                            end = minimumEnd
                        }
                        c.copy(endMs = end)
                    }

                    track to SubtitleText.adjustCues(ArrayList(fixed))
                }
            }
        }

        return result.entries.associate { (track, value) -> "mkv:$track" to value }
    }

    inline fun <T> readWithFileChannel(
        context: Context,
        uri: Uri,
        block: (FileChannel) -> T?
    ): T? {
        // Opens the Uri read-only as a FileChannel for block, closing the channel and descriptor
        // when it returns or throws; null if the provider gives no descriptor.
        return context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { channel -> block(channel) }
        }
    }

    /** Runs [block] on a parser over the file's channel; null when the provider gives no descriptor. */
    inline fun <T> readMkv(context: Context, uri: Uri, block: (MatroskaSubtitleParser) -> T?): T? =
        readWithFileChannel(context, uri) { channel -> block(MatroskaSubtitleParser(channel)) }
}
