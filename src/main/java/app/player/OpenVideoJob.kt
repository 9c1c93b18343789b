package app.player

import android.net.Uri
import androidx.media3.common.MediaItem
import analytics.Analytics
import app.media.MediaUris
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Opens a video in the player. It restores the saved speed and start position, starts
 * playback and logs the open.
 */
class OpenVideoJob(
    private val playerViewModel: PlayerViewModel,
    private val uri: Uri,
    private val startPositionMs: Long?,
    private val endPositionMs: Long?,
    private val source: String,
    private val title: String?,
    private val path: String?,
) {
    /**
     * Both loads run on the IO dispatcher. The view model state and player calls run on the
     * caller's context.
     */
    suspend fun run() {
        val viewModel = playerViewModel
        val media = withContext(Dispatchers.IO) { MediaInfo.resolve(viewModel.getApplication(), uri, title, path) }
        viewModel.mediaState.value = media
        val savedState = withContext(Dispatchers.IO) { viewModel.db.findByMediaKey(media.fileName) }
        // 0 when there is no saved entry.
        viewModel.duration.longValue = savedState?.durationMs ?: 0L
        // A saved speed outside 0.25x..3x falls back to normal speed.
        viewModel.playbackSpeed.floatValue =
            savedState?.speed?.takeIf { it in 0.25f..3.0f } ?: 1.0f
        // The subtitle offset saved with the session; 0 when there is no saved entry.
        viewModel.subtitleOffsetMs.longValue = savedState?.subtitleOffsetMs ?: 0L
        val player = viewModel.player
        player.setPlaybackSpeed(viewModel.playbackSpeed.floatValue)
        player.setMediaItem(MediaItem.fromUri(uri))

        // Resume only entries that are not finished and were watched past the first 5 seconds.
        val resumePositionMs = savedState
            ?.takeIf {
                viewModel.prefs.prefs.getBoolean("resumePlayback", true) &&
                    !it.isFinished &&
                    it.positionMs > 5000L
            }
            ?.positionMs
        // A scene start wins over the resume position and starts slightly earlier.
        val startAt =
            if (startPositionMs != null) (startPositionMs - 400L).coerceAtLeast(0L) else resumePositionMs
        // startAt is null when there is no scene start and nothing to resume, so no seek happens.
        // For example, a scene start of 300 ms seeks to 0.
        if (startAt != null) {
            player.seekTo(startAt)
        }
        if (startPositionMs != null) {
            // With no end, the scene is taken to last 4000 ms, plus a 500 ms margin. For example,
            // a start of 10000 gives an end of 14500.
            viewModel.nextCueEndMs = (endPositionMs ?: (startPositionMs + 4000)) + 500L
        }
        // Set only for a real resume, never for a scene start.
        viewModel.resumedFromMs.value = if (startPositionMs == null) resumePositionMs else null
        // Reports 0 when no seek was made.
        viewModel.updatePosition(startAt ?: 0L)
        player.prepare()
        player.play()
        // Receives the entry as it was before this open.
        withContext(Dispatchers.IO) { viewModel.markOpened(media, savedState) }

        // container is the lowercased file extension, cut to 8 characters. For example,
        // "Movie.MKV" gives "mkv". A name without a dot gives "".
        Analytics.capture(
            "player_video_opened",
            mapOf(
                "source" to source,
                "resumed" to (resumePositionMs != null && startPositionMs == null),
                "scene" to (startPositionMs != null),
                "container" to media.fileName.substringAfterLast('.', "").lowercase(Locale.ROOT).take(8),
                "network" to MediaUris.isHttpScheme(media.uri),
            ),
        )
        // Cleared before subtitle discovery, so playback shows while tracks are still being
        // found.
        viewModel.isLoading.value = false
        viewModel.onMediaLoaded(media, savedState)
    }
}
