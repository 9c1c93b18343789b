package app.compose.lambdas

import android.content.Context
import android.net.Uri
import android.util.Log
import app.matroska.DocumentFiles
import app.matroska.FoundSubtitle
import app.matroska.SubtitleExtractor
import app.matroska.SubtitleTrack
import app.media.MediaUris
import app.media.UriReadability
import app.playback.WatchEntry
import app.player.MediaInfo
import app.player.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.HashSet

class SubtitleSearchCoroutine {

    /**
     * Collects the subtitles available for the opened video: the ones remembered
     * for the watch entry, files next to the video or in a subtitle folder,
     * sidecars of a remote video, downloaded ones, ones in the chosen folder tree
     * and tracks embedded in the container. Duplicates are dropped by track id.
     */
    suspend fun searchLocalSubtitles(
        watch: WatchEntry?,
        viewModel: PlayerViewModel,
        matchedMedia: MediaInfo,
    ): List<SubtitleTrack> = withContext(Dispatchers.IO) {
        val found = ArrayList<SubtitleTrack>()

        // These are added first, so a remembered subtitle wins over any later source that yields
        // the same trackId.
        watch?.let { entry ->
            val persistedUris = listOfNotNull(entry.uri, entry.subtitleUri)
            for (raw in persistedUris) {
                val u = Uri.parse(raw)
                // A persisted URI whose read access has been lost is skipped rather than failing
                // the whole search.
                if (!UriReadability.canRead(viewModel.application, u)) continue

                val name = DocumentFiles.getDisplayName(viewModel.application, u)
                val dims = DocumentFiles.parseDimensions(name)
                found += viewModel.createExternalSubtitle(u, name, dims)
            }
        }

        val context = viewModel.application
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
                // A null or throwing listFiles() is treated as an empty folder.
                val folderFiles = runCatching { parent.listFiles()?.toList() }.getOrNull() ?: emptyList()

                val siblings = folderFiles.filter {
                    // Loose .txt files beside the video are ignored, but inside a subtitle folder
                    // every listed extension is accepted.
                    it.isFile && it.extension.lowercase() in exts && it.extension.lowercase() != "txt"
                }
                // With several videos in the folder, loose subtitles can't be attributed to this one.
                val videoCount = folderFiles.count {
                    it.isFile && it.extension.lowercase() in DocumentFiles.videoExtensions
                }

                val files = ArrayList<File>()
                siblings.filterTo(files) {
                    val name = it.nameWithoutExtension
                    name.equals(baseName, ignoreCase = true) ||
                        name.startsWith("$baseName.", ignoreCase = true) ||
                        name.startsWith("${baseName}_", ignoreCase = true) ||
                        name.startsWith("$baseName ", ignoreCase = true)
                }

                val subDirs = folderFiles.filter {
                    it.isDirectory && it.name.lowercase() in setOf(
                        "subs", "sub", "subtitles", "subtitle",
                        "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633"
                    )
                }
                for (dir in subDirs) {
                    val inner = runCatching { dir.listFiles()?.toList() }.getOrNull() ?: emptyList()
                    val dirSubs = inner.filter { it.isFile && it.extension.lowercase() in exts }
                    val named = dirSubs.filter { it.nameWithoutExtension.contains(baseName, ignoreCase = true) }
                    // Files in the subtitle folder that name the video take priority. Unnamed ones
                    // are kept only when the folder holds at most one video.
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

                // If nothing matched by name and there is at most one video, every sibling
                // subtitle is taken.
                if (files.isEmpty() && videoCount <= 1) {
                    files += siblings
                }
                // As a last resort, siblings are matched by DocumentFiles.episodeKey, even when
                // several videos share the folder.
                if (files.isEmpty()) {
                    val episode = DocumentFiles.episodeKey(baseName)
                    if (episode != null) {
                        siblings.filterTo(files) { DocumentFiles.episodeKey(it.nameWithoutExtension) == episode }
                    }
                }

                // The same path can be reached more than once, so each file is kept only once.
                siblingSubs = files.distinctBy { it.absolutePath }.map { f ->
                    FoundSubtitle(
                        uri = Uri.fromFile(f),
                        name = f.name,
                        dimensions = DocumentFiles.parseDimensions(f.nameWithoutExtension.removePrefix(baseName))
                    )
                }
            }
        }
        for (sub in siblingSubs) {
            found += viewModel.createExternalSubtitle(sub.uri, sub.name, sub.dimensions)
        }

        if (MediaUris.isRemote(videoUri)) {
            val sidecars = withContext(Dispatchers.IO) {
                MediaUris.fetchSidecarSubtitles(videoUri, context, matchedMedia.key)
            }
            for (file in sidecars) {
                // Sidecar files carry the media key as a prefix, stripped for display, e.g. key
                // "abc" and file "abc-en.srt" give "en.srt".
                val name = file.name.removePrefix(matchedMedia.key + "-")
                found += viewModel.createExternalSubtitle(Uri.fromFile(file), name, DocumentFiles.parseDimensions(name))
            }
        }

        // Subtitles downloaded earlier for this media key.
        val safeKey = matchedMedia.key.filter { it.isLetterOrDigit() }
        // A missing folder gives null and adds nothing. Empty files are skipped, and sorting by
        // name keeps the order stable.
        val downloaded = File(context.filesDir, "downloaded-subtitles/$safeKey").listFiles()
            ?.filter { it.isFile && it.length() > 0L }
            ?.sortedBy { it.name }
        for (file in downloaded ?: emptyList()) {
            found += viewModel.createExternalSubtitle(Uri.fromFile(file), file.name, DocumentFiles.parseDimensions(file.name))
        }

        // A failing tree listing adds nothing and doesn't abort the search.
        viewModel.settings.prefs.getString("treeUri", null)?.let { tree ->
            runCatching { DocumentFiles.listTreeSubtitles(context, Uri.parse(tree), matchedMedia.title) }
                .getOrNull()
                ?.forEach { found += viewModel.createExternalSubtitle(it.uri, it.name, it.dimensions) }
        }

        found += loadEmbeddedSubtitles(context, videoUri)

        // Dedup by trackId.
        val seen = HashSet<String>()
        val result = ArrayList<SubtitleTrack>()
        // The first track with a given trackId is kept, so the collection order above sets
        // priority and embedded tracks come last.
        for (t in found) if (seen.add(t.trackId)) result += t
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
            when (SubtitleExtractor.detectContainer(context, videoUri)) {
                SubtitleExtractor.Container.MKV -> {
                    SubtitleExtractor.readMkv(context, videoUri) { parser -> parser.readSubtitleTracks() }
                        ?.let { tracks += it }
                }
                SubtitleExtractor.Container.MP4 -> tracks += SubtitleExtractor.readMp4Tracks(context, videoUri)
                else -> {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "listing embedded subtitles failed", e)
        }
        return tracks
    }

    companion object {
        private const val TAG = "ViwaSubs"
    }
}
