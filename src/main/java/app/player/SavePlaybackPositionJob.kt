package app.player

import android.content.ContentValues

/**
 * Writes the playback position of a media item, and its duration when known, to the
 * watch table.
 */
class SavePlaybackPositionJob(
    private val store: PlayerViewModel,
    private val item: MediaInfo,
    private val positionMs: Long,
    private val durationMs: Long,
) {
    /**
     * Has no withContext of its own, so the update runs on the caller's dispatcher.
     */
    suspend fun run() {
        val mediaKey = item.fileName
        val values = ContentValues()
        values.put("position_ms", positionMs)
        // A duration of 0 or less leaves the stored duration unchanged.
        if (durationMs > 0L) {
            values.put("duration_ms", durationMs)
        }
        values.put("updated_at", System.currentTimeMillis())
        // Only updates. When no row has this media_key, nothing is written.
        store.db.writableDatabase.update("watch", values, "media_key = ?", arrayOf(mediaKey))
    }
}
