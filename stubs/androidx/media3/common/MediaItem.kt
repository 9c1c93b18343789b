// Stand-in for media3's androidx.media3.common.MediaItem: an item made from a Uri.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(
    @JvmField val mediaId: String,
    @JvmField val localConfiguration: LocalConfiguration?,
) {
    /** Where the media is read from. */
    class LocalConfiguration internal constructor(@JvmField val uri: Uri, @JvmField val mimeType: String?)

    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = MediaItem("", LocalConfiguration(uri, null))

        @JvmStatic
        fun fromUri(uri: String): MediaItem = fromUri(Uri.parse(uri))
    }
}
