/*
 * Runs two polling loops for the player screen. trackPosition samples the playback position about
 * every 33 ms while the player plays and publishes it to the view model. On each tick it applies
 * at most one of three behaviours: a one-shot stop at nextCueEndMs, looping a repeat range, or
 * pausing after each subtitle line. It also saves the session once the last position sync is more
 * than 10 s old. watchCaptionModelStatus polls the caption model status until it leaves
 * Downloading, then restarts a waiting live captioner if the model is installed.
 */
package app.player

import android.os.SystemClock
import analytics.Analytics
import app.captions.CaptionState
import app.captions.DownloadState
import app.captions.ModelDownloader
import app.matroska.Cue
import app.subtitles.SubtitleTiming
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun trackPosition(scope: CoroutineScope, viewModel: PlayerViewModel) {
    val offset = viewModel.subtitleOffsetMs
    val player = viewModel.player
    while (scope.isActive) {
        // Stopped playback ends the function instead of idling the loop.
        if (!player.isPlaying) {
            return
        }
        val position: Long = player.currentPosition
        viewModel.updatePosition(position)
        val nextCueEndMs: Long = viewModel.nextCueEndMs
        // A negative nextCueEndMs means no stop is set; once it is reached it is reset to -1, so
        // the pause fires only once.
        if (0 <= nextCueEndMs && nextCueEndMs <= position) {
            viewModel.nextCueEndMs = -1L
            player.pause()
        } else {
            val cues: List<Cue> = viewModel.currentPrimaryCues()
            if (!cues.isEmpty()) {
                // Cue times are in subtitle time: position 10200 with offset 200 gives cueTime
                // 10000.
                val cueTime: Long = position - offset.longValue
                val repeat: Cue? = viewModel.currentRepeatRange()
                if (repeat != null) {
                    val clipStart: Long = repeat.startMs
                    // Jump back to the start of the repeated cue once playback leaves it
                    if (cueTime >= repeat.endMs + 150 || cueTime < clipStart - 2000) {
                        // Seek 60 ms before the cue start, mapped back to player time: clipStart
                        // 5000 and offset 200 give 5140; a negative target is clamped to 0.
                        val resumeTarget = (clipStart - 60) + offset.longValue
                        player.seekTo(if (resumeTarget < 0) 0L else resumeTarget)
                        // Publish the post-seek position now rather than waiting for the next
                        // tick.
                        viewModel.updatePosition(player.currentPosition)
                    }
                } else if (viewModel.isPauseEachLine()) {
                    val currentCue: Int = SubtitleTiming.cueIndexAt(cueTime, cues)
                    val activeCue: Int = viewModel.activeCueIndex
                    // Pause only when playback moves away from a known cue, and not for the cue
                    // already paused after (cueIndexHint), so resuming does not pause again at
                    // once.
                    if (activeCue >= 0 && currentCue != activeCue && activeCue != viewModel.cueIndexHint) {
                        val ended: Cue? = cues.getOrNull(activeCue)
                        if (ended != null) {
                            // Window example: for a line ending at 8000, a pause happens for
                            // cueTime from 7940 up to 9499; past that, the line is left without
                            // pausing.
                            val end: Long = ended.endMs
                            // Pause only when the line has just ended
                            if (cueTime >= end - 60 && cueTime < end + 1500) {
                                viewModel.cueIndexHint = activeCue
                                player.pause()
                            }
                        }
                    }
                    // This is stored on every tick, so the next tick compares against this cue.
                    viewModel.activeCueIndex = currentCue
                }
            }
        }
        if (SystemClock.elapsedRealtime() - viewModel.positionSyncedAt > 10000L) {
            viewModel.saveSession()
        }
        delay(33L)
    }
}

internal suspend fun watchCaptionModelStatus(scope: CoroutineScope, viewModel: PlayerViewModel) {
    while (scope.isActive) {
        viewModel.liveCaptionState.value = ModelDownloader.getStatus(viewModel.getApplication())
        // Downloading keeps polling, Installed restarts waiting captions; anything else ends the watch
        when (viewModel.currentCaptionState().state) {
            DownloadState.Downloading -> delay(500L)
            DownloadState.Installed -> {
                Analytics.capture("player_caption_model", mapOf(
                    Pair("action", "installed")
                ))
                if (viewModel.isLiveCaptionsActive()) {
                    val captioner = viewModel.liveCaptioner
                    // Only a running captioner that is waiting for the model or has failed is
                    // restarted, using its own session id; other states are left alone.
                    if (captioner.running && (captioner.state == CaptionState.NeedsModel || captioner.state == CaptionState.Failed)) {
                        captioner.setState(CaptionState.Loading)
                        captioner.startRecognizer(captioner.sessionId)
                    }
                }
                return
            }
            else -> {
                // Any state other than Downloading or Installed ends the watch; a failure is
                // logged only when an error is present.
                if (viewModel.currentCaptionState().error != null) {
                    Analytics.capture("player_caption_model", mapOf(Pair("action", "failed"), Pair("reason", viewModel.currentCaptionState().error)))
                }
                return
            }
        }
    }
}
