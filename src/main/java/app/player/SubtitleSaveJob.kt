package app.player

import android.net.Uri
import analytics.Analytics
import app.matroska.SubtitleTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the (possibly shifted) subtitle lines to [location] off the main
 * thread, shows a toast with the result and reports a
 * `player_subtitle_saved` event.
 */
internal class SubtitleSaveJob(
    private val owner: PlayerViewModel,
    private val offsetMs: Long,
    private val payload: List<Any?>,
    private val source: SubtitleTrack,
    private val location: Uri,
) {
    suspend fun run() {
        // Writing runs on the IO dispatcher so the caller's thread is not blocked by file access.
        val saveError = withContext(Dispatchers.IO) {
            WriteBytesToUriJob(payload, offsetMs, owner, location).run()
        }
        owner.showToast(
            ToastMessage(
                if (saveError != null) {
                    "ذخیره شد: $saveError"
                } else {
                    "زیرنویس ذخیره نشد"
                },
            ),
        )
        Analytics.capture(
            "player_subtitle_saved",
            mapOf(
                "ok" to (saveError != null),
                "shifted" to (offsetMs != 0L),
                "offset_ms" to offsetMs,
                "lines" to payload.size,
                "kind" to PlayerViewModel.subtitleKind(source),
            ),
        )
    }
}
