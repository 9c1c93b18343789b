/*
 * Builds the identity of a video about to play from its Uri: a display name, a title, a file path
 * when one can be found, a content key, and a Uri to store for reopening. resolve takes one of two
 * paths. Web URLs get a key hashed from the URL itself and keep their own Uri. Other Uris get a
 * name from the document provider, a path from a file Uri, the MediaStore _data column or an
 * embedded /storage/ path, a key from the file's bytes, and, when a path is known, a MediaStore
 * video Uri.
 */
package app.player

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.matroska.DocumentFiles
import app.media.MediaUris
import app.util.ContentHash
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * One opened video: the [uri] it plays from, its display [fileName] (the watch-history key),
 * [title], file [path] when known, content [key] and the [lastingUri] stored for later opens.
 */
data class MediaInfo(
    val uri: Uri,
    val fileName: String,
    val title: String,
    val path: String?,
    val key: String,
    val lastingUri: Uri,
) {
    companion object {
        /**
         * A non-null path0 is used as given, and only null starts the lookup below.
         */
        fun resolve(context: Context, uri: Uri, title: String?, path0: String?): MediaInfo {
            var path = path0
            // Web URLs return from this branch with a null path and their own Uri as lastingUri.
            if (MediaUris.isHttpScheme(uri)) {
                val displayName = MediaUris.getDisplayName(uri)
                // A name without a dot stays whole, and a name like ".mkv" that strips to blank keeps the
                // full display name.
                val resolvedTitle = title ?: displayName.substringBeforeLast('.', displayName).let { it.ifBlank { displayName } }
                val historyKey = if (MediaUris.videoExtensions.contains(MediaUris.getFileExtension(uri))) uri.buildUpon().clearQuery().fragment(null).build().toString() else uri.buildUpon().fragment(null).build().toString()
                // The key is "n" plus the first 12 SHA-1 bytes as 24 hex digits. The fragment is always
                // dropped, and the query only for known video extensions.
                return MediaInfo(uri, displayName, resolvedTitle, null, "n" + MessageDigest.getInstance("SHA-1").digest(historyKey.toByteArray(Charsets.UTF_8)).take(12).joinToString("") { "%02x".format(it) }, uri)
            }
            // The provider's name comes first. A blank one falls back to the title, then to
            // "video".
            val displayName = DocumentFiles.getDisplayName(context, uri).ifBlank { title ?: "video" }
            // Without a title, only the last extension is cut, so "clip.v2.mp4" gives "clip.v2".
            val resolvedTitle = title ?: displayName.substringBeforeLast('.', displayName)
            if (path == null) {
                path = if (uri.scheme == "file") {
                    uri.path
                } else if (uri.authority == "media") {
                    // A thrown error, a null cursor or an empty result leaves path null, and use
                    // closes the cursor.
                    try { context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } } catch (_: Throwable) { null }
                } else {
                    val trackedPath = uri.path
                    // Keeps the part from "/storage/" onward, and only if that file exists.
                    if (trackedPath == null) null else trackedPath.indexOf("/storage/").takeIf { offset -> offset >= 0 }?.let { offset -> trackedPath.substring(offset).takeIf { File(it).exists() } }
                }
            }
            // Small files are keyed by their whole content, larger ones by head, size and tail
            val key = try {
                // A null descriptor or any thrown error falls through to the "u" key. That key is
                // built from the Uri string's hashCode, so it depends on the Uri and not on the
                // content.
                context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                    FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
                        val size = channel.size()
                        // Example: a 200000-byte file hashes the first block at offset 0 and the last at
                        // 200000 - 65536 = 134464. A 131071-byte file is keyed "s1ffff-" plus its
                        // whole-content hash.
                        if (size < 131072L) "s${java.lang.Long.toString(size, 16)}-${ContentHash.hashWhole(channel, size)}" else String.format("%016x", ContentHash.hashBlock(channel, 0L) + size + ContentHash.hashBlock(channel, size - 65536))
                    }
                }
            } catch (_: Throwable) { null } ?: ("u${uri.toString().hashCode()}")
            // For a non-media URI with a known path, the MediaStore video id is looked up by _data. If no
            // row matches, a file Uri is used.
            val watchUri = if (uri.authority == "media" || path == null) uri else ((try { context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data = ?", arrayOf(path), null)?.use { if (it.moveToFirst()) ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) else null } } catch (_: Throwable) { null }) ?: Uri.fromFile(java.io.File(path)))
            // Playback keeps the given uri, while watchUri is the one stored for later opens.
            return MediaInfo(uri, displayName, resolvedTitle, path, key, watchUri)
        }
    }
}
