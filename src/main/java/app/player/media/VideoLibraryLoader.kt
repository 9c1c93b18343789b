/*
 * Builds the library screen's data in one pass: it can query MediaStore for non-empty videos,
 * reads the 30 most recently updated watch rows, drops finished or unreadable ones, then groups
 * the videos by bucket into folders. Folder names are adjusted twice: the emulated storage root
 * gets a fixed label, and names shared by several folders gain a shortened parent path so they can
 * be told apart. Folders come back sorted newest first by latestDateModified.
 */
package app.player.media

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.media.UriReadability
import app.media.Video
import app.media.VideoFolder
import app.playback.WatchDatabase
import app.playback.WatchEntry
import app.playback.toEntry
import com.velnovia.player.MainActivity
import java.io.File

/** Loads the MediaStore video library grouped into folders, together with the recent unfinished watch entries that are still readable. */
class VideoLibraryLoader(private val useMediaStore: Boolean, private val activity: MainActivity) {
    suspend fun load(): Pair<List<VideoFolder>, List<WatchEntry>> {
        // With useMediaStore false no folders are built, but recent watch entries are still
        // returned.
        val videos = if (useMediaStore) queryVideos() else emptyList()
        // The limit of 30 is applied before the filters below, so fewer than 30 entries can come
        // back.
        val recentEntries = WatchDatabase.getInstance(activity).readableDatabase
            .rawQuery("SELECT * FROM watch ORDER BY updated_at DESC LIMIT ?", arrayOf(30.toString())).use { c ->
                buildList { while (c.moveToNext()) add(c.toEntry()) }
            }
            .filterNot { it.isFinished }
            .filter { UriReadability.canReadUri(activity, Uri.parse(it.uri)) }
        val videoGroups = videos.groupBy { it.folderId }
        val prelimFolders = videoGroups.map { (folderId, group) ->
            val folderPath = group.first().path?.let { path -> path.substringBeforeLast('/', path) }
            // A folder at the emulated storage root gets a fixed label; otherwise a blank bucket
            // name falls back to a fixed default name.
            val folderName = if (folderPath != null && UriReadability.emulatedStorageRoot.matches(folderPath)) "\u062d\u0627\u0641\u0638\u0647\u200c\u06cc \u06af\u0648\u0634\u06cc" else group.first().folderName.ifBlank { "پوشه" }
            VideoFolder(folderId, folderName, folderPath, group, null)
        }
        val duplicateNames = prelimFolders.groupingBy { it.name }.eachCount().filter { it.value > 1 }.keys
        // Folders that share a name get their parent location (without the storage prefix) as a short path.
        val folders = prelimFolders.map { f ->
            if (f.name !in duplicateNames) return@map f
            // Example: /storage/emulated/0/Movies/Trip loses its prefix to give Movies/Trip, whose
            // parent Movies becomes the short path. A folder directly under the root yields a
            // blank string and so gets null. Results over 32 characters keep their last 31 behind
            // an ellipsis.
            val shortPath = f.path?.replace(Regex("^/storage/emulated/\\d+/?"), "")?.substringBeforeLast('/', "")
                ?.takeIf { it.isNotBlank() }?.let { p -> if (p.length > 32) "…" + p.takeLast(31) else p }
            VideoFolder(f.id, f.name, f.path, f.videos, shortPath)
        }.sortedByDescending { it.latestDateModified }
        return folders to recentEntries
    }

    private fun queryVideos(): List<Video> {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
        )
        val result = mutableListOf<Video>()
        // A null cursor gives an empty list, and any exception, such as a missing column, ends the
        // scan while keeping the videos already added.
        runCatching {
            activity.contentResolver.query(uri, projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC")?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val durationCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val modifiedCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
                val widthCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
                val heightCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
                val bucketCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)
                val bucketNameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                val dataCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val path = c.getString(dataCol)
                    val sizeBytes = c.getLong(sizeCol)
                    // Rows reporting zero size are skipped entirely.
                    if (sizeBytes == 0L) continue
                    result += Video(
                        id = id, uri = ContentUris.withAppendedId(uri, id),
                        name = c.getString(nameCol) ?: path?.substringAfterLast('/') ?: "video",
                        path = path, folderId = c.getString(bucketCol) ?: path?.substringBeforeLast('/') ?: "",
                        folderName = c.getString(bucketNameCol) ?: path?.let { File(it).parentFile?.name } ?: "",
                        durationMs = c.getLong(durationCol), size = sizeBytes,
                        dateModified = c.getLong(modifiedCol) * 1000,
                        width = c.getInt(widthCol), height = c.getInt(heightCol),
                    )
                }
            }
        }
        return result
    }
}
