package app.media

import android.graphics.Bitmap
import android.util.LruCache

class ThumbnailCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    /**
     * Counts bytes, so maxSize is a byte budget, not an entry count.
     */
    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.byteCount
    }

    companion object {
        /** The process's thumbnails: 32 MiB, about a hundred 384×216 frames. */
        val memoryCache = ThumbnailCache(32 * 1024 * 1024)

        /** The thumbnail cached under [key], or null. */
        fun get(key: String): Bitmap? = memoryCache.get(key)
    }
}
