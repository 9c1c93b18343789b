/*
 * Holds one video's library metadata: identity, location, owning folder, duration, size,
 * modification time and frame dimensions.
 */
package app.media

import android.net.Uri

data class Video(
    val id: Long,
    val uri: Uri,
    val name: String,
    val path: String?,
    val folderId: String,
    val folderName: String,
    val durationMs: Long,
    val size: Long,
    val dateModified: Long,
    val width: Int,
    val height: Int,
)
