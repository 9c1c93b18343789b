// Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric's device lacks: the video
// table of the device's shared storage (Environment.getExternalStorageDirectory), computed at each query from the
// video files that lie there: name, size, modified time, folder (bucket), and the duration and picture size that the
// file's header states (media.MediaHeaders; 0 where it can't tell). Paths are given as the phone names them
// (/storage/emulated/0/…). Its content Uris (content://media/external/video/media/<id>) open the file.
// Registered for "media" by the start and the tests (testing.Host.mediaStore).
package mediastore

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Video.Media
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import media.MediaHeaders

class MediaStoreProvider : ContentProvider() {

    /** Each file's _id, given at first sight and kept while the provider lives. */
    private val ids = HashMap<String, Long>()

    override fun onCreate(): Boolean = true

    /** The video files of the shared storage (by the framework's type for their extension), with their ids. */
    @Synchronized
    private fun videos(): List<Pair<Long, File>> =
        Environment.getExternalStorageDirectory().walkTopDown()
            .filter { it.isFile && mimeOf(it)?.startsWith("video/") == true }
            .map { ids.getOrPut(it.path) { ids.size + 1L } to it }.toList()

    private fun mimeOf(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())

    private fun row(id: Long, file: File): Map<String, Any?> {
        val path = DEVICE_ROOT + file.path.removePrefix(Environment.getExternalStorageDirectory().path)
        val folder = path.substringBeforeLast('/')
        val info = MediaHeaders.read(file)
        // DATE_ADDED reuses the file's modified time, whereas the real provider records when it
        // first indexed the file.
        val modified = file.lastModified() / 1000
        return mapOf(
            Media._ID to id, Media.DISPLAY_NAME to file.name, Media.TITLE to file.nameWithoutExtension,
            Media.DATA to path, Media.SIZE to file.length(), Media.MIME_TYPE to mimeOf(file),
            Media.DATE_ADDED to modified, Media.DATE_MODIFIED to modified,
            Media.DURATION to (info?.durationMs ?: 0L), Media.WIDTH to (info?.width ?: 0), Media.HEIGHT to (info?.height ?: 0),
            Media.BUCKET_ID to folder.lowercase().hashCode().toLong(), Media.BUCKET_DISPLAY_NAME to folder.substringAfterLast('/'),
            Media.RELATIVE_PATH to folder.removePrefix(DEVICE_ROOT).removePrefix("/") + "/",
        )
    }

    /** content://media/<volume>/video/media[/<id>]: the id, -1 for the whole table, null for another table. */
    private fun idOf(uri: Uri): Long? {
        val s = uri.pathSegments
        if (s.size !in 3..4 || s[1] != "video" || s[2] != "media") return null
        return if (s.size == 4) s[3].toLongOrNull() ?: 0L else -1L
    }

    /** [selection]: `column = ?` terms joined by AND; [sortOrder]: columns, each with ASC or DESC. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val id = idOf(uri) ?: return null
        // Ids live only in this instance's map, numbered from 1 in order of first sight, not in a
        // database.
        var rows = videos().filter { id == -1L || it.first == id }.map { (i, f) -> row(i, f) }
        // Other SQL, which the real provider evaluates, throws IllegalArgumentException here, and
        // values are matched as strings.
        selection?.takeIf { it.isNotBlank() }?.split(Regex("(?i)\\s+AND\\s+"))?.forEachIndexed { i, term ->
            val column = Regex("\\s*(\\w+)\\s*=\\s*\\?\\s*").matchEntire(term)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("selection not served: $selection")
            rows = rows.filter { it[column]?.toString() == selectionArgs?.get(i) }
        }
        sortOrder?.split(',')?.reversed()?.forEach { key ->
            val parts = key.trim().split(Regex("\\s+"))
            @Suppress("UNCHECKED_CAST")
            val comparator = compareBy<Map<String, Any?>> { it[parts[0]] as Comparable<Any>? }
            rows = rows.sortedWith(if (parts.getOrNull(1).equals("DESC", true)) comparator.reversed() else comparator)
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(Media._ID)
        return MatrixCursor(columns).apply { rows.forEach { r -> addRow(columns.map { r[it] }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = idOf(uri)
        val file = videos().firstOrNull { it.first == id }?.second ?: throw FileNotFoundException("no video for $uri")
        // Opens read-only whatever mode asks, unlike the real provider, which can grant write
        // access.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = when (val id = idOf(uri)) {
        null -> null
        -1L -> "vnd.android.cursor.dir/video"
        else -> videos().firstOrNull { it.first == id }?.let { mimeOf(it.second) }
    }

    /**
     * Writes are ignored: insert gives null and delete and update report 0 rows, where the real
     * provider changes its table.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /** The shared storage as the phone names it. */
        const val DEVICE_ROOT = "/storage/emulated/0"
    }
}
