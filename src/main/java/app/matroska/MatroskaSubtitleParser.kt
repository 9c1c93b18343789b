/*
 * Reads a Matroska file's EBML structure through one shared EbmlReader to list its subtitle tracks
 * and to turn single blocks into cues. parseSubtitleTracks runs first. It finds the Segment, reads
 * TimecodeScale from Info and fills tracks from the Tracks element, or from the SeekHead offset
 * when Tracks comes late. It also records where the first Cluster starts. parseBlock then uses
 * timecodeScale and each TrackInfo's compression to decode a block into a Cue. Every method moves
 * reader.position, so calls run one after another, never interleaved.
 */
package app.matroska

import java.io.IOException
import java.nio.channels.FileChannel
import java.util.zip.Inflater
import kotlin.math.min

class MatroskaSubtitleParser(channel: FileChannel) {

    val reader = EbmlReader(channel)

    /**
     * Nanoseconds per timecode tick, and parseBlock divides by 1,000,000. The default therefore
     * makes one tick one millisecond.
     */
    var timecodeScale = 1_000_000L
    /**
     * Data start of the Segment, which is the base that SeekPosition offsets are added to.
     */
    var segmentStart = 0L
    var segmentEnd = Long.MAX_VALUE
    /**
     * Byte offset of the first Cluster's ID, not of its data; stays -1 when no Cluster is reached.
     */
    var firstClusterPosition = -1L

    /**
     * Subtitle tracks keyed by TrackNumber in file order; a later entry with the same number
     * replaces the earlier one.
     */
    val tracks = linkedMapOf<Long, TrackInfo>()

    fun parseSubtitleTracks(): ArrayList<TrackInfo> {
        reader.position = 0L
        val fileSize = reader.size
        // Throws IOException unless the file opens with the EBML header ID; the header body is
        // then skipped by its size.
        if (reader.readElementId() != EBML) throw IOException("not a Matroska file")
        val headerSize = reader.readSize()
        reader.position += headerSize

        while (reader.position < fileSize) {
            val id = reader.readElementId()
            val size = reader.readSize()
            if (id != SEGMENT) {
                // An element of unknown size (-1) cannot be skipped, so only the Segment may have
                // one at top level.
                if (size == -1L) throw IOException("bad top level")
                reader.position += size
                continue
            }
            segmentStart = reader.position
            // An unknown-size Segment runs to end of file, and a stated size is clamped to the
            // file size. For example, start 40, size 1000 and file 500 give segmentEnd 500.
            segmentEnd = if (size != -1L) min(fileSize, segmentStart + size) else fileSize
            break
        }

        var tracksPosition = -1L
        // Walks the Segment's level-1 children up to segmentEnd; elements not matched below are
        // skipped by their size.
        while (true) {
            val elementStart = reader.position
            if (elementStart >= segmentEnd) break
            val id = reader.readElementId()
            val size = reader.readSize()
            val dataStart = reader.position
            when (id) {
                INFO -> {
                    val childEnd = dataStart + size
                    while (reader.position < childEnd) {
                        val itemId = reader.tryReadElementId() ?: break
                        val itemSize = reader.readSize()
                        val itemStart = reader.position
                        if (itemId == TIMECODE_SCALE) {
                            // A zero or missing value falls back to 1,000,000, so cue times never
                            // collapse to zero.
                            timecodeScale = reader.readUnsigned(itemSize.toInt()).takeIf { it > 0 }
                                ?: 1_000_000L
                        }
                        reader.position = itemStart + itemSize
                    }
                }
                TRACKS -> parseTracks(dataStart + size)
                SEEK_HEAD -> {
                    val childEnd = dataStart + size
                    // Each SeekHead clears the offset, so only the last SeekHead read decides
                    // tracksPosition.
                    tracksPosition = -1L
                    while (reader.position < childEnd) {
                        val seekId = reader.tryReadElementId() ?: break
                        val seekSize = reader.readSize()
                        val seekStart = reader.position
                        if (seekId == SEEK) {
                            var target = -1L
                            var position = -1L
                            while (reader.position < seekStart + seekSize) {
                                val itemId = reader.readElementId()
                                val itemSize = reader.readSize()
                                val itemStart = reader.position
                                if (itemId == SEEK_ID) {
                                    // SeekID holds the target's raw ID bytes; read as a number,
                                    // bytes 16 54 AE 6B become 0x1654AE6B and match TRACKS
                                    // directly.
                                    target = reader.readUnsigned(itemSize.toInt())
                                } else if (itemId == SEEK_POSITION) {
                                    position = reader.readUnsigned(itemSize.toInt())
                                }
                                reader.position = itemStart + itemSize
                            }
                            if (target == TRACKS) tracksPosition = position
                        }
                        reader.position = seekStart + seekSize
                    }
                }
                CLUSTER -> {
                    // Track headers come before the clusters; remember where the first one starts.
                    firstClusterPosition = elementStart
                    // Stops at the first Cluster, so level-1 elements placed after it are never
                    // read here.
                    break
                }
            }
            // The end of an unknown-size element cannot be computed, so the walk stops rather than
            // jump to a wrong offset.
            if (size == -1L) break
            reader.position = dataStart + size
        }

        // No Tracks element before the first Cluster: follow the SeekHead's offset instead.
        if (tracks.isEmpty() && tracksPosition >= 0L) {
            // SeekPosition is relative to the Segment's data start. For example, segmentStart 52
            // and position 4096 give byte 4148.
            reader.position = segmentStart + tracksPosition
            if (reader.readElementId() == TRACKS) {
                val size = reader.readSize()
                parseTracks(reader.position + size)
            }
        }

        // Only subtitle-type tracks are stored, so this filter mostly passes all of them; bitmap
        // codecs with an "S_" prefix also pass, and isText tells them apart.
        return tracks.values
            .filterTo(ArrayList()) { it.isText || it.codec.startsWith("S_") }
    }

    /** The subtitle tracks as player tracks: id "mkv:<number>", label from the track's name, language and forced flag. */
    fun readSubtitleTracks(): List<SubtitleTrack> = parseSubtitleTracks().map {
        SubtitleTrack("mkv:${it.number}", SubtitleExtractor.buildTrackLabel(it.name, it.language, it.isForced), it.language, EmbeddedTrack(it.number, it.codec), it.isText)
    }

    /**
     * Reads TrackEntry children until end or until no further ID can be read; each child is
     * skipped by its own size whatever happens inside it.
     */
    fun parseTracks(end: Long) {
        while (reader.position < end) {
            val id = reader.tryReadElementId() ?: break
            val size = reader.readSize()
            val dataStart = reader.position
            if (id == TRACK_ENTRY) parseTrackEntry(dataStart + size)
            reader.position = dataStart + size
        }
    }

    /**
     * Collects one TrackEntry's fields with defaults ("eng" language, default flag on, forced off)
     * and stores it only if it is a subtitle track with a number.
     */
    private fun parseTrackEntry(end: Long) {
        var number = -1L
        var type = -1L
        var codec = ""
        var language = "eng"
        var languageBcp47: String? = null
        var name: String? = null
        var isDefault = true
        var isForced = false
        var codecPrivate: ByteArray? = null
        var compression: Int? = null
        var compressionSettings: ByteArray? = null

        while (reader.position < end) {
            val id = reader.tryReadElementId() ?: break
            val size = reader.readSize()
            val dataStart = reader.position
            when (id) {
                TRACK_NUMBER -> number = reader.readUnsigned(size.toInt())
                TRACK_TYPE -> type = reader.readUnsigned(size.toInt())
                CODEC_ID -> codec = reader.readString(size.toInt())
                LANGUAGE -> language = reader.readString(size.toInt())
                LANGUAGE_BCP47 -> languageBcp47 = reader.readString(size.toInt())
                // Name is decoded as UTF-8 with trailing NUL padding removed, unlike the other
                // strings, which go through readString.
                NAME -> name = String(reader.readBytes(size.toInt()), Charsets.UTF_8).trimEnd('\u0000')
                FLAG_DEFAULT -> isDefault = reader.readUnsigned(size.toInt()) != 0L
                FLAG_FORCED -> isForced = reader.readUnsigned(size.toInt()) != 0L
                CODEC_PRIVATE ->
                    if (size < 200_000L) codecPrivate = reader.readBytes(size.toInt())
                CONTENT_ENCODINGS -> {
                    var algorithm: Int? = null
                    var settings: ByteArray? = null

                    // Walks ContentEncoding/ContentCompression down to the algorithm and its settings.
                    fun readEncodings(limit: Long) {
                        while (reader.position < limit) {
                            val childId = reader.tryReadElementId() ?: break
                            val childSize = reader.readSize()
                            val childStart = reader.position
                            if (childId == CONTENT_ENCODING || childId == CONTENT_COMPRESSION) {
                                readEncodings(childStart + childSize)
                            } else if (childId == CONTENT_COMP_ALGO) {
                                algorithm = reader.readUnsigned(childSize.toInt()).toInt()
                            } else if (childId == CONTENT_COMP_SETTINGS) {
                                settings = reader.readBytes(childSize.toInt())
                            }
                            reader.position = childStart + childSize
                        }
                    }

                    readEncodings(dataStart + size)
                    // With no algorithm element, settings imply header stripping (3), otherwise
                    // zlib (0). Without ContentEncodings, compression stays null and parseBlock
                    // uses blocks as they are.
                    compression = algorithm ?: if (settings != null) 3 else 0 // 3: header stripping
                    compressionSettings = settings
                }
            }
            reader.position = dataStart + size
        }

        // The BCP 47 tag replaces the legacy Language code whichever of the two came first.
        if (languageBcp47 != null) language = languageBcp47
        name = name?.ifBlank { null }

        // Matroska track type 17 marks subtitles; other track types and entries without a number
        // are dropped here.
        if (number < 0 || type != TRACK_TYPE_SUBTITLE) return

        val isText = codec in TEXT_CODEC_IDS
        // Column names from the first "Format:" line that lists a Text column.
        val assFields = codecPrivate?.let { bytes ->
            val text = bytes.toString(Charsets.UTF_8)
            val formatLine = text.lineSequence()
                .firstOrNull { it.trim().startsWith("Format:", true) && it.contains("Text", true) }
            // For example, "Format: Layer, Start, End, Style, Text" yields [layer, start, end,
            // style, text].
            formatLine?.substringAfter(':')?.split(',')
                ?.map { it.trim().lowercase() }
        }
        tracks[number] = TrackInfo(
            number, codec, language, name, isDefault, isForced,
            isText, compression, compressionSettings, assFields,
        )
    }

    /**
     * Decodes one block body: a vint track number, a signed 16-bit relative timecode, a flags
     * byte, then the payload. The result is appended as a Cue. cuesByTrack must already hold a
     * list for every track in tracksByNumber, or getValue throws.
     */
    fun parseBlock(
        start: Long,
        size: Long,
        clusterTimecode: Long,
        duration: Long?,
        tracksByNumber: LinkedHashMap<Long, TrackInfo>,
        cuesByTrack: LinkedHashMap<Long, MutableList<Cue>>,
    ) {
        reader.position = start
        val trackNumber = reader.readSize()
        val track = tracksByNumber[trackNumber] ?: return
        // Big-endian and signed: bytes FF F6 give -10 ticks before the cluster timecode.
        val relativeTimecode = ((reader.readByte() shl 8) or reader.readByte()).toShort()
        // Laced blocks are skipped.
        if ((reader.readByte() and 6) != 0) return
        // Block size minus the header bytes just read. For example, size 30 with a 4-byte header
        // leaves 26.
        val payloadSize = (size - (reader.position - start)).toInt()
        // Empty payloads and payloads over 1,000,000 bytes are dropped without a cue.
        if (payloadSize <= 0 || payloadSize > 1_000_000) return
        val data = reader.readBytes(payloadSize)
        val payload = when (track.compression) {
            null -> data
            // Header stripping: the stripped bytes are kept in the settings.
            3 -> (track.compressionSettings ?: ByteArray(0)) + data
            0 -> Inflater().let { inflater -> try {
                inflater.setInput(data)
                val buffer = ByteArray(maxOf(256, data.size * 4))
                var inflated = ByteArray(0)
                var total = 0
                while (!inflater.finished()) {
                    val count = inflater.inflate(buffer)
                    // A zero count with no need for input or a dictionary just loops again;
                    // otherwise inflation cannot progress and stops.
                    if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    inflated += buffer.copyOf(count)
                    total += count
                    // Caps output near 1,000,000 bytes; the last chunk can overshoot by up to one
                    // buffer.
                    if (total > 1_000_000) break
                }
                inflated
            } catch (e: Exception) {
                // A corrupt stream yields null, and the block is then dropped by the return below,
                // as are unknown algorithms.
                null
            } finally {
                // Frees zlib's memory on success and on a corrupt block alike.
                inflater.end()
            } }
            else -> null
        } ?: return

        // Ticks to milliseconds. For example, cluster 1000 plus relative -10 at scale 1,000,000
        // gives 990 ms, and at scale 100,000 gives 99 ms.
        val startMs = (clusterTimecode + relativeTimecode) * timecodeScale / 1_000_000L
        // Without a duration the end is -1, which SubtitleText.adjustCues treats as missing and
        // replaces with an estimate.
        val endMs = if (duration != null) duration * timecodeScale / 1_000_000L + startMs else -1L
        var text = String(payload, Charsets.UTF_8)
        if (track.codec in ASS_CODEC_IDS) {
            // ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text
            val fields = text.split(',', limit = 9)
            if (fields.size >= 9) {
                // Blocks whose style and text SubtitleParser.isNonDialogueStyle accepts produce no
                // cue.
                if (SubtitleParser.isNonDialogueStyle(fields[2].trim(), fields[8])) return
                text = fields[8]
            }
        }
        cuesByTrack.getValue(trackNumber).add(Cue(startMs, endMs, text))
    }

    companion object {

        /** EBML ID of a Cluster element. */
        @JvmField
        val CLUSTER_ID_BYTES = byteArrayOf(
            0x1F.toByte(), 0x43.toByte(), 0xB6.toByte(), 0x75.toByte()
        )

        /** IDs of the level-1 elements of a Segment. */
        @JvmField
        val KNOWN_ELEMENT_IDS = setOf(
            CLUSTER, CUES, CHAPTERS, TAGS, ATTACHMENTS, SEEK_HEAD, INFO, TRACKS,
        )

        /**
         * Blocks of these codecs have their leading ASS columns stripped in parseBlock.
         */
        @JvmField
        val ASS_CODEC_IDS = setOf("S_TEXT/ASS", "S_TEXT/SSA", "S_ASS", "S_SSA")

        /**
         * Membership decides TrackInfo.isText.
         */
        @JvmField
        val TEXT_CODEC_IDS = setOf(
            "S_TEXT/UTF8", "S_TEXT/ASCII", "S_TEXT/ASS", "S_TEXT/SSA", "S_ASS",
            "S_SSA", "S_TEXT/WEBVTT", "D_WEBVTT/SUBTITLES", "D_WEBVTT/CAPTIONS", "D_WEBVTT/DESCRIPTIONS",
        )

        /**
         * IDs keep their length-marker bits, which is the form they are compared in against
         * readElementId results.
         */
        private const val EBML = 0x1A45DFA3L
        private const val SEGMENT = 0x18538067L
        private const val SEEK_HEAD = 0x114D9B74L
        private const val SEEK = 0x4DBBL
        private const val SEEK_ID = 0x53ABL
        private const val SEEK_POSITION = 0x53ACL
        private const val INFO = 0x1549A966L
        private const val TIMECODE_SCALE = 0x2AD7B1L
        private const val TRACKS = 0x1654AE6BL
        const val CLUSTER = 0x1F43B675L
        private const val CUES = 0x1C53BB6BL
        private const val CHAPTERS = 0x1043A770L
        private const val TAGS = 0x1254C367L
        private const val ATTACHMENTS = 0x1941A469L

        private const val TRACK_ENTRY = 0xAEL
        private const val TRACK_NUMBER = 0xD7L
        private const val TRACK_TYPE = 0x83L
        private const val CODEC_ID = 0x86L
        private const val LANGUAGE = 0x22B59CL
        private const val LANGUAGE_BCP47 = 0x22B59DL
        private const val NAME = 0x536EL
        private const val FLAG_DEFAULT = 0x88L
        private const val FLAG_FORCED = 0x55AAL
        private const val CODEC_PRIVATE = 0x63A2L
        private const val CONTENT_ENCODINGS = 0x6D80L
        private const val CONTENT_ENCODING = 0x6240L
        private const val CONTENT_COMPRESSION = 0x5034L
        private const val CONTENT_COMP_ALGO = 0x4254L
        private const val CONTENT_COMP_SETTINGS = 0x4255L

        private const val TRACK_TYPE_SUBTITLE = 17L
    }
}
