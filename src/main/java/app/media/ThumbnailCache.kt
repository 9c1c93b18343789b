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
}
