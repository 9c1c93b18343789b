package app.filepicker

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.media.ThumbnailCache
import app.media.loadThumbnail
import app.playback.WatchEntry

/**
 * Loads the video frame at the entry's position as a 384 px wide thumbnail,
 * caching it in memory under the entry's key.
 */
class VideoThumbnailLoader(
    val disabled: Boolean,
    val request: WatchEntry,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val context = p1 as Context
        // When disabled, this returns null before the cache lookup, so cached frames are not
        // served either.
        if (disabled) return null

        val key = request.mediaKey
        val uri = Uri.parse(request.uri)
        val positionMs = request.positionMs
        val cache = ThumbnailCache.memoryCache
        val cached: Bitmap? = cache.get(key)
        if (cached != null) return cached
        // Any failure returns null and caches nothing, so a later call tries again.
        val out = loadThumbnail(context, uri, positionMs) ?: return null
        cache.put(key, out)
        return out
    }
}
