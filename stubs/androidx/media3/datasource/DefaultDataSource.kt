// Stand-in for media3's androidx.media3.datasource.DefaultDataSource (its Factory): reaches the media behind a Uri as
// a local file: file paths as they are, content:// through the ContentResolver, http(s) through the http factory.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import androidx.media3.common.PlaybackException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class DefaultDataSource private constructor() {

    class Factory @JvmOverloads constructor(
        context: Context,
        private val baseDataSourceFactory: DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory(),
    ) {
        private val context: Context = context.applicationContext ?: context

        /**
         * The media at [uri] as a readable file; media that is not a file already is copied into [copy] (an http body
         * up to 64 MB). Failures are PlaybackExceptions with IO codes.
         */
        internal fun open(uri: Uri, copy: File): File = try {
            // Schemes such as asset, data and android.resource, which media3's DefaultDataSource
            // reads, end in the unsupported-scheme IOException here.
            when (uri.scheme?.lowercase()) {
                null, "file" -> File(uri.path ?: "").also {
                    if (!it.exists()) throw FileNotFoundException(it.path)
                    if (!it.canRead()) throw SecurityException("cannot read ${it.path}")
                }
                "content" -> {
                    val resolver = context.contentResolver
                    // A media-store row names its file; other providers are read through their stream.
                    val path = try {
                        resolver.query(uri, arrayOf("_data"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
                    } catch (_: Exception) {
                        null
                    }
                    path?.let(::File)?.takeIf { it.canRead() } ?: copy.also { target ->
                        (resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { input ->
                            target.outputStream().use { input.copyTo(it) }
                        }
                    }
                }
                "http", "https" -> copy.also { baseDataSourceFactory.download(uri, it, 64L shl 20) }
                else -> throw IOException("unsupported scheme: ${uri.scheme}")
            }
        } catch (e: FileNotFoundException) {
            throw PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        } catch (e: SecurityException) {
            throw PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION)
        } catch (e: IOException) {
            throw PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
    }
}
