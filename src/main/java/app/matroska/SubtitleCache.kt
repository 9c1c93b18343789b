/*
 * Reads subtitle files into cues and keeps a disk cache of cues pulled from tracks embedded in the
 * video. load runs on the IO dispatcher, gathers candidate tracks from several places, removes
 * tracks with a repeated id, and stores the media and the track list in media and tracks.
 * loadEmbeddedSync and loadAllEmbedded act only when given that same media's uri, so load must run
 * first. readSubtitleFile reads at most about 20 MiB, guesses the charset and picks a parser.
 * Embedded cues are saved as .cues files under cacheDir, which writeCues trims to the 200 newest
 * files.
 */
package app.matroska

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import analytics.Analytics
import androidx.compose.runtime.mutableStateOf
import app.cues.CueCodec
import app.media.MediaUris
import app.media.UriReadability
import app.playback.PlayerPrefs
import app.playback.WatchEntry
import app.player.MediaInfo
import app.player.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.HashSet

class SubtitleCache {

    val context: Context
    /**
     * Folder for cue files, created by both constructors. writeCues expects it to be non-null.
     */
    var cacheDir: File? = null

    /**
     * Stores the application context, not the object passed in. The cue folder is created under
     * filesDir at once.
     */
    constructor(context: Application) {
        this.context = context.applicationContext
        cacheDir = File(this.context.filesDir, "subtitle-cache").also { it.mkdirs() }
    }

    /**
     * Stores the given context as it is. Kotlin chooses this overload for any Context not
     * statically typed as Application.
     */
    constructor(context: Context) {
        this.context = context
        cacheDir = File(context.filesDir, "subtitle-cache").also { it.mkdirs() }
    }

    /** The media that [load] listed last and its tracks: [loadEmbeddedSync] and [loadAllEmbedded] are given only its uri. */
    var media: MediaInfo? = null
    /**
     * The list from the last load, with repeated ids removed. loadAllEmbedded scans it for
     * embedded text tracks.
     */
    var tracks: List<SubtitleTrack> = emptyList()

    /** Share of the embedded-subtitle scan done (0..1), null when none runs. */
    val extractProgress = mutableStateOf<Float?>(null)

    /**
     * Matches a timing line such as 00:01:02,500 --> 00:01:04.000. Hours take one or two digits,
     * the fraction one to three digits, and either a comma or a dot works. Groups 1 to 4 are the
     * start and groups 5 to 8 are the end.
     */
    private val srtTimingRegex =
        Regex("(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})")
    /**
     * Matches {start}{end}text for one whole trimmed line. The end frame may be empty, and
     * parseMicroDvdCues turns an empty end into 0.
     */
    private val microDvdLineRegex = Regex("^\\{(\\d+)\\}\\{(\\d*)\\}(.*)$")

    /** Cues of a subtitle file; any failure yields an empty list. */
    fun loadExternalSync(uri: String): List<Cue> =
        runCatching { readSubtitleFile(Uri.parse(uri), DocumentFiles.getDisplayName(context, Uri.parse(uri))) }.getOrNull() ?: emptyList()

    /** Cues of a file the user picked; null when it could not be read. */
    fun loadPickedFile(uri: Uri, label: String): List<Cue>? = runCatching { readSubtitleFile(uri, label) }.getOrNull()

    /** Cached cues of one embedded track of the listed media; null means no cues are stored for it. */
    fun loadEmbeddedSync(uri: Uri, track: SubtitleTrack): List<Cue>? =
        media?.takeIf { it.uri == uri }?.let { readCues(it.key, track.id) }

    /**
     * readCues and writeCues both build their path here, so the two always agree on the file for a
     * media key and track id.
     */
    fun cueFile(mediaKey: String, trackId: String): File =
        File(cacheDir, "${mediaKey}_${trackId.replace(Regex(""), "_")}.cues")

    // Returns null when the file is missing or cannot be read
    fun readCues(mediaKey: String, trackId: String): List<Cue>? {
        val file = cueFile(mediaKey, trackId)
        if (!file.exists()) return null
        // Lines that CueCodec cannot decode are skipped. An exception while reading returns null,
        // the same result as a missing file.
        return runCatching {
            file.readText().lineSequence().mapNotNull { CueCodec.decodeLine(it) }.toList()
        }.getOrNull()
    }

    // Lazily created Volley cache dir, apart from the cue folder.
    val volleyDir: File by lazy { File(context.cacheDir, "volley").also { it.mkdirs() } }

    @Throws(IOException::class)
    fun readSubtitleFile(uri: Uri, name: String): List<Cue> {
        // A provider that returns no stream gives an empty list, not an exception.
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
                // The size check runs after each chunk, so up to 20 MiB plus one 64 KiB chunk is
                // buffered before the throw. loadExternalSync turns the throw into an empty list
                // and loadPickedFile into null.
                if (total > 20 * 1024 * 1024) {
                    throw IllegalArgumentException("not a subtitle file")
                }
            }
        }
        val text = decodeBytes(buffer.toByteArray()).removePrefix("")
        // Format detection looks only at the first 4000 characters.
        val head = text.take(4000)
        // Branches are tried in order and the first match picks the parser. The final else falls
        // back to block parsing.
        val cues = when {
            head.trimStart().startsWith("") -> parseBlockCues(text)
            head.contains("[Script Info]", ignoreCase = true) ||
                head.contains("[V4+ Styles]", ignoreCase = true) ||
                head.contains("[V4 Styles]", ignoreCase = true) ||
                head.contains("[Events]", ignoreCase = true) -> SubtitleParser.parseAssEvents(text)
            head.contains("<SAMI>", ignoreCase = true) -> parseSamiCues(text)
            Regex("", RegexOption.MULTILINE).containsMatchIn(head) -> parseMicroDvdCues(text)
            name.endsWith("", ignoreCase = true) -> parseBlockCues(text)
            name.endsWith("", ignoreCase = true) ||
                name.endsWith("", ignoreCase = true) -> SubtitleParser.parseAssEvents(text)
            else -> parseBlockCues(text)
        }
        // The result of every parser goes through SubtitleText.adjustCues before it is returned.
        return SubtitleText.adjustCues(cues)
    }

    /**
     * Each match of syncStartPattern starts a cue at its captured number. The next match's number
     * ends the cue, and the last cue ends 3000 later. For example, tags at 1000 and 2500 give cues
     * 1000..2500 and 2500..5500.
     */
    private fun parseSamiCues(text: String): ArrayList<Cue> {
        val matches = SubtitleParser.syncStartPattern.findAll(text).toList()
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
            // A blank body adds no cue, but its tag has already served as the end of the cue
            // before it.
            if (!cleaned.replace("", "").isBlank()) {
                cues.add(Cue(start, end, cleaned))
            }
        }
        return cues
    }

    private fun parseMicroDvdCues(text: String): ArrayList<Cue> {
        val cues = ArrayList<Cue>()
        // This default rate applies unless an early line states another.
        var fps = 23.976
        for ((index, line) in text.replace("\r\n", "\n").split('\n').withIndex()) {
            val match = microDvdLineRegex.find(line.trim()) ?: continue
            val startFrame = match.groupValues[1].toLong()
            val endFrame = match.groupValues[2].toLongOrNull()
            val body = match.groupValues[3]
            // An early cue at frame 0 or 1 whose text is a number sets the frame rate
            if (index < 3 && startFrame <= 1L) {
                val rate = body.trim().toDoubleOrNull()
                // Only rates from 10 to 120 count. A line that sets the rate is used up and adds
                // no cue.
                if (rate != null && rate in 10.0..120.0) {
                    fps = body.trim().toDouble()
                    continue
                }
            }
            // Frames become milliseconds as frame * 1000 / fps, truncated. For example, frame 240
            // at 23.976 fps gives 10010 ms.
            val startMs = (startFrame * 1000 / fps).toLong()
            // A missing end frame gives an end of 0 rather than a computed duration.
            val endMs = if (endFrame != null) (endFrame * 1000 / fps).toLong() else 0L
            // A '|' separates lines within one cue in this format.
            val cleaned = body.replace('|', '\n').replace(Regex(""), "")
            cues.add(Cue(startMs, endMs, cleaned))
        }
        return cues
    }

    private fun parseBlockCues(text: String): ArrayList<Cue> {
        val cues = ArrayList<Cue>()
        // CRLF and lone CR are both turned into LF before the split, so any line ending works.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        var i = 0
        while (i < lines.size) {
            val match = srtTimingRegex.find(lines[i])
            // Lines before a timing line, such as cue numbers or headers, are skipped one at a
            // time.
            if (match == null) {
                i++
                continue
            }
            val groups = match.groupValues
            val start = SubtitleParser.toMillis(groups[1], groups[2], groups[3], groups[4])
            val end = SubtitleParser.toMillis(groups[5], groups[6], groups[7], groups[8])
            i++
            val body = ArrayList<String>()
            // A body ends at a blank line or at the next timing line. It also ends at a digit-only
            // line followed by a timing line, so cues still split when blank separators are
            // missing.
            while (i < lines.size && !lines[i].isBlank()) {
                // A number line followed by a timing line starts the next cue
                if (i + 1 < lines.size && lines[i].trim().all { it.isDigit() } &&
                    srtTimingRegex.containsMatchIn(lines[i + 1])
                ) break
                if (srtTimingRegex.containsMatchIn(lines[i])) break
                body.add(lines[i])
                i++
            }
            // A timing line with no text after it still adds a cue, with an empty body.
            cues.add(Cue(start, end, body.joinToString("\n")))
        }
        return cues
    }

    fun writeCues(mediaKey: String, trackId: String, cues: List<Cue>) {
        // A failed write is only logged, and the trim below still runs.
        runCatching {
            cueFile(mediaKey, trackId).writeText(CueCodec.encode(cues))
        }.onFailure { Log.w("", "cache write failed", it) }
        // Keeps the 200 most recently modified files in cacheDir and deletes the rest. Every file
        // in the folder counts, not only cue files.
        cacheDir!!.listFiles()?.let { files ->
            files.sortedByDescending { it.lastModified() }.drop(200).forEach { it.delete() }
        }
    }

    private fun decodeBytes(bytes: ByteArray): String {
        // BOM sniffing
        when {
            // A byte-order mark decides the charset, and the mark itself is left out of the text.
            bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
                return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
                return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
                return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        // Null-byte heuristic for UTF-16 without BOM
        if (bytes.size > 64) {
            // Counts zero bytes at even and odd offsets in at most the first 4096 bytes, and only
            // for inputs longer than 64 bytes. For example, with 4096 sampled bytes, UTF-16LE
            // needs more than 1024 odd zeros and fewer than 81 even zeros.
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
            // REPORT makes the decoder throw on bad input instead of replacing it. Any input that
            // is not valid UTF-8 therefore falls through to the legacy guess.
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
        // Windows-1256 is chosen only when more than 20 bytes are 0x80 or above and over 70% of
        // those lie in 0xC1..0xFE. For example, 71 of 100 high bytes picks 1256, and 70 does not.
        return if (highBytes > 20 && cp1256Like * 10 > highBytes * 7) {
            String(bytes, LegacyCharsets.windows1256)
        } else {
            String(bytes, LegacyCharsets.windows1252)
        }
    }

    /**
     * Collects the subtitles available for the opened video: the ones remembered
     * for the watch entry, files next to the video or in a subtitle folder,
     * sidecars of a remote video, downloaded ones, ones in the chosen folder tree
     * and tracks embedded in the container. Duplicates are dropped by track id.
     */
    suspend fun load(
        matchedMedia: MediaInfo,
        watch: WatchEntry?,
    ): List<SubtitleTrack> = withContext(Dispatchers.IO) {
        // Insertion order sets which track survives the id check: remembered tracks, folder files,
        // sidecars, downloads, folder-tree matches, then embedded tracks.
        val found = ArrayList<SubtitleTrack>()

        watch?.let { entry ->
            val persistedUris = listOfNotNull(entry.subtitleUri, entry.secondSubtitleUri)
            // Stored uris that can no longer be read are skipped without a message.
            for (raw in persistedUris) {
                val u = Uri.parse(raw)
                if (!UriReadability.canReadUri(context, u)) continue

                val name = DocumentFiles.getDisplayName(context, u)
                val language = DocumentFiles.languageFromName(name)
                found += PlayerViewModel.externalTrack(u, name, language)
            }
        }

        val exts = DocumentFiles.subtitleExtensions

        val videoUri = matchedMedia.uri
        val videoPath = matchedMedia.path

        // Subtitle files beside the video or in a subtitle folder next to it.
        var siblingSubs: List<FoundSubtitle> = emptyList()
        if (videoPath != null) {
            val video = File(videoPath)
            val parent = video.parentFile
            if (parent != null && parent.canRead()) {
                val baseName = video.nameWithoutExtension
                val folderFiles = runCatching { parent.listFiles()?.toList() }.getOrNull() ?: emptyList()

                // Loose siblings leave out .txt files, while files inside subtitle folders may
                // still be .txt.
                val siblings = folderFiles.filter {
                    it.isFile && it.extension.lowercase() in exts && it.extension.lowercase() != "txt"
                }
                // With several videos in the folder, loose subtitles can't be attributed to this one.
                val videoCount = folderFiles.count {
                    it.isFile && it.extension.lowercase() in MediaUris.videoExtensions
                }

                val files = ArrayList<File>()
                // Takes names equal to the video's base name, or starting with it followed by '.',
                // '_' or a space. For Movie.mkv, Movie.en.srt and Movie_fa.srt match, but
                // Movies.srt does not.
                siblings.filterTo(files) {
                    val name = it.nameWithoutExtension
                    name.equals(baseName, ignoreCase = true) ||
                        name.startsWith("$baseName.", ignoreCase = true) ||
                        name.startsWith("${baseName}_", ignoreCase = true) ||
                        name.startsWith("$baseName ", ignoreCase = true)
                }

                // Subfolders are matched by lowercased name against this fixed set.
                val subDirs = folderFiles.filter {
                    it.isDirectory && it.name.lowercase() in setOf(
                        "subs", "sub", "subtitles", "subtitle",
                        "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633"
                    )
                }
                for (dir in subDirs) {
                    val inner = runCatching { dir.listFiles()?.toList() }.getOrNull() ?: emptyList()
                    val dirSubs = inner.filter { it.isFile && it.extension.lowercase() in exts }
                    // Names that contain the base name take priority. When none do, the folder's
                    // subtitles are taken only if the parent holds at most one video.
                    val named = dirSubs.filter { it.nameWithoutExtension.contains(baseName, ignoreCase = true) }
                    files += if (named.isEmpty()) {
                        if (videoCount > 1) emptyList() else dirSubs
                    } else {
                        named
                    }

                    // A folder named after the video inside the subtitle folder.
                    val videoDir = runCatching {
                        dir.listFiles()?.firstOrNull { it.isDirectory && it.name.equals(baseName, ignoreCase = true) }
                    }.getOrNull()
                    videoDir?.listFiles()?.let { nested ->
                        files += nested.filter { it.isFile && it.extension.lowercase() in exts }
                    }
                }

                // Loose subtitles beside the video are a fallback used only when the folder has at
                // most one video.
                if (files.isEmpty() && videoCount <= 1) {
                    files += siblings
                }
                if (files.isEmpty()) {
                    // As a last resort, takes siblings whose episode key equals the video's, as
                    // computed by DocumentFiles.episodeKey.
                    val episode = DocumentFiles.episodeKey(baseName)
                    if (episode != null) {
                        siblings.filterTo(files) { DocumentFiles.episodeKey(it.nameWithoutExtension) == episode }
                    }
                }

                // A file reached twice is listed once. The language is read from the name after
                // the base name is removed, for example '.en' for Movie.en.srt.
                siblingSubs = files.distinctBy { it.absolutePath }.map { f ->
                    FoundSubtitle(
                        uri = Uri.fromFile(f),
                        name = f.name,
                        language = DocumentFiles.languageFromName(f.nameWithoutExtension.removePrefix(baseName))
                    )
                }
            }
        }
        for (sub in siblingSubs) {
            found += PlayerViewModel.externalTrack(sub.uri, sub.name ?: "", sub.language)
        }

        // Sidecars are fetched only for http-style uris. Their display names drop the media-key
        // prefix and dash.
        if (MediaUris.isHttpScheme(videoUri)) {
            val sidecars = withContext(Dispatchers.IO) {
                MediaUris.fetchSidecarSubtitles(videoUri, context, matchedMedia.key)
            }
            for (file in sidecars) {
                val name = file.name.removePrefix(matchedMedia.key + "-")
                found += PlayerViewModel.externalTrack(Uri.fromFile(file), name, DocumentFiles.languageFromName(name))
            }
        }

        // Subtitles downloaded earlier for this media key.
        val safeKey = matchedMedia.key.filter { it.isLetterOrDigit() }
        // The folder name keeps only the letters and digits of the key. Empty files are skipped
        // and the rest are sorted by name.
        val downloaded = File(context.filesDir, "downloaded-subtitles/$safeKey").listFiles()
            ?.filter { it.isFile && it.length() > 0L }
            ?.sortedBy { it.name }
        for (file in downloaded ?: emptyList()) {
            found += PlayerViewModel.externalTrack(Uri.fromFile(file), file.name, DocumentFiles.languageFromName(file.name))
        }

        // The chosen folder tree is searched by media title, and any failure there is ignored.
        PlayerPrefs(context).prefs.getString("treeUri", null)?.let { tree ->
            runCatching { DocumentFiles.listMatchingDocuments(context, Uri.parse(tree), matchedMedia.title) }
                .getOrNull()
                ?.forEach { found += PlayerViewModel.externalTrack(it.uri, it.name ?: "", it.language) }
        }

        found += loadEmbeddedSubtitles(context, videoUri)

        // Dedup by trackId.
        val seen = HashSet<String>()
        val result = ArrayList<SubtitleTrack>()
        // HashSet.add returns false for an id already seen, so only the first track with that id
        // is kept.
        for (t in found) if (seen.add(t.id)) result += t
        // media and tracks are set only after the full pass, so the embedded loaders see the new
        // media once load returns.
        media = matchedMedia
        tracks = result
        result
    }

    /**
     * Enumerates subtitle tracks embedded in an MKV or MP4 container.
     * Returns an empty list for other or unparseable files.
     */
    fun loadEmbeddedSubtitles(
        context: Context,
        videoUri: Uri,
    ): List<SubtitleTrack> {
        val tracks = ArrayList<SubtitleTrack>()
        try {
            // The container kind decides the reader. An exception is logged, not thrown, and the
            // list gathered so far is returned.
            when (SubtitleExtractor.detectContainer(context, videoUri)) {
                SubtitleExtractor.Container.MKV -> {
                    SubtitleExtractor.readMkv(context, videoUri) { parser -> parser.readSubtitleTracks() }
                        ?.let { tracks += it }
                }
                SubtitleExtractor.Container.MP4 -> tracks += SubtitleExtractor.readMp4Tracks(context, videoUri)
                else -> {}
            }
        } catch (e: Exception) {
            Log.w("ViwaSubs", "listing embedded subtitles failed", e)
        }
        return tracks
    }

    /**
     * Loads the embedded text tracks of the listed media that are cached neither in the returned
     * map nor on disk, in one pass.
     */
    suspend fun loadAllEmbedded(uri: Uri): Map<String, List<Cue>> = coroutineScope {
        val cacheMap = HashMap<String, List<Cue>>()
        // Returns an empty map when the uri is not that of the media last listed by load.
        val mediaInfo = media?.takeIf { it.uri == uri } ?: return@coroutineScope cacheMap
        val pending = mutableListOf<SubtitleTrack>()
        for (t in tracks) {
            // Only embedded text tracks are considered. Tracks found on disk go straight into the
            // map, and the rest are queued for one extraction pass.
            if (t.source is EmbeddedTrack && t.isText && !cacheMap.containsKey(t.id)) {
                readCues(mediaInfo.key, t.id)?.also { cacheMap[t.id] = it } ?: pending.add(t)
            }
        }
        // When every track is already on disk, no extraction runs and the progress value is not
        // touched.
        if (pending.isEmpty()) return@coroutineScope cacheMap
        val t0 = SystemClock.elapsedRealtime()
        extractProgress.value = 0.0f
        var lastPercent = 0
        try {
            // Cancellation of the calling scope reaches the extractor as the stop check !isActive.
            val cues = SubtitleExtractor.loadEmbeddedCues(
                context,
                mediaInfo.uri,
                pending,
                { fraction: Float ->
                    val percent = (fraction * 100).toInt()
                    // Progress is published only when the whole percent changes. For example,
                    // 0.123 and then 0.127 both give 12, which causes a single update.
                    if (percent != lastPercent) {
                        lastPercent = percent
                        extractProgress.value = fraction
                    }
                },
                { !isActive },
            )
            // Every returned track goes into the map, but only non-empty results are written to
            // disk. An empty track is therefore extracted again on the next call.
            cues.forEach { (trackId, c) ->
                cacheMap[trackId] = c
                if (c.isNotEmpty()) writeCues(mediaInfo.key, trackId, c)
            }
            Analytics.capture("player_embedded_read", mapOf("tracks" to pending.size, "ms" to (SystemClock.elapsedRealtime() - t0), "lines" to cues.values.sumOf { it.size }))
        } finally {
            // Resets progress to null even after a failure or a cancellation.
            extractProgress.value = null
        }
        cacheMap
    }
}
