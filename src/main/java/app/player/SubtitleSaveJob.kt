/*
 * Saves subtitle cues to a URI by running WriteBytesToUriJob on the IO dispatcher, then shows a
 * toast and records an analytics event back on the caller's dispatcher. The name the write returns
 * drives both steps: a non-null name gives a success toast that contains it, and null gives the
 * failure toast.
 */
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
    private val cues: List<Any?>,
    private val source: SubtitleTrack,
    private val location: Uri,
) {
    suspend fun run() {
        val savedName = withContext(Dispatchers.IO) {
            WriteBytesToUriJob(cues, offsetMs, owner, location).run()
        }
        owner.showToast(
            ToastMessage(
                if (savedName != null) {
                    "ذخیره شد: $savedName"
                } else {
                    "زیرنویس ذخیره نشد"
                },
            ),
        )
        // The event is sent whether or not the save succeeded, and shifted is true for any nonzero
        // offset, such as -250 ms.
        Analytics.capture(
            "player_subtitle_saved",
            mapOf(
                "ok" to (savedName != null),
                "shifted" to (offsetMs != 0L),
                "offset_ms" to offsetMs,
                "lines" to cues.size,
                "kind" to PlayerViewModel.subtitleKind(source),
            ),
        )
    }
}
