/*
 * Decides by scheme whether a URI can be read.
 */
package app.media

import android.content.Context
import android.net.Uri
import java.io.File

object UriReadability {
    // Matches the root directory of an emulated shared storage volume.
    val emulatedStorageRoot = Regex("^/storage/emulated/\\d+$")

    /**
     * Web URIs pass without a request; others need a readable file or an openable read descriptor,
     * and any exception, such as a null path, gives false.
     */
    fun canReadUri(context: Context, uri: Uri): Boolean =
        runCatching {
            when {
                MediaUris.isHttpScheme(uri) -> true
                uri.scheme == "file" -> File(uri.path!!).canRead()
                else ->
                    context.contentResolver
                        .openAssetFileDescriptor(uri, "r")
                        ?.close() != null
            }
        }.getOrDefault(false)

}
