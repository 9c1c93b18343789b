/*
 * A plain snapshot the home screen reads; update is null when there is nothing to offer, and
 * choices is the same fixed list for every instance.
 */
package screen

import app.media.VideoFolder
import app.playback.AppConfig
import app.playback.WatchEntry

/** What the home screen shows. */
data class MainUiState(
    val hasPermission: Boolean,
    val loading: Boolean,
    val folders: List<VideoFolder>,
    val history: List<WatchEntry>,
    val askAllFiles: Boolean,
    val recentLinks: List<String>,
    val update: AppConfig?,
) {
    /** The ways to open a video that the header's open button offers. */
    val choices: List<String>
        get() = OPEN_CHOICES

    companion object {
        val OPEN_CHOICES = listOf("باز کردن فایل", "پخش از لینک")
    }
}
