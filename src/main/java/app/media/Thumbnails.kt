/*
 * Grabs one frame from a video through MediaMetadataRetriever, scales it to a fixed 384 px width,
 * and always releases the retriever afterwards.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Loads the video frame at [positionMs] as a 384 px wide thumbnail; null when no frame can be read.
 */
fun loadThumbnail(context: Context, uri: Uri, positionMs: Long = 0L): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        // A source that cannot be opened throws here, and the catch turns that into null.
        retriever.setDataSource(context, uri)
        // OPTION_CLOSEST_SYNC takes the sync frame nearest the time, so the frame may not sit
        // exactly at positionMs. For example, 1500 ms is asked for as 1500000 µs.
        val frame = retriever.getFrameAtTime(
            positionMs * 1000, // microseconds
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
        )
        if (frame == null) return null

        // Scale to 384 px wide, keeping the frame's aspect ratio.
        val targetW = 384
        // For example, 1920×1080 gives 384×216. A very wide frame such as 4000×5 would give 0,
        // so it is raised to 1.
        val targetH = ((frame.height * targetW.toFloat() / frame.width).toInt()).coerceAtLeast(1)
        // createScaledBitmap may return the source itself when the size already matches. The
        // check below keeps that bitmap from being recycled.
        val out = Bitmap.createScaledBitmap(frame, targetW, targetH, true)
        // Only the scaled copy is kept.
        if (out != frame) frame.recycle()
        // As the last expression of the try, out is the function's result.
        out
    } catch (e: Exception) {
        // Any failure returns null.
        null
    } finally {
        // Release runs on every path, including the null-frame return. Its own failure is
        // swallowed and never replaces the result.
        try {
            retriever.release()
        } catch (_: Throwable) {}
    }
}
