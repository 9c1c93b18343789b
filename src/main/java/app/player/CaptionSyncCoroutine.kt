package app.player

import android.os.SystemClock
import analytics.Analytics
import app.captions.CaptionState
import app.captions.ModelDownloader
import app.captions.ModelStatus
import app.matroska.Cue
import app.subtitles.SubtitleTiming
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun syncCaptionsWithPlayer(scope: CoroutineScope, viewModel: PlayerViewModel) {
    // Read once, so offset changes made while the loop runs are not picked up.
    val clickHandler = viewModel.getSeekOffsetMs()
    val player = viewModel.getPlayer()
    while (scope.isActive) {
        if (!player.i()) {
            return
        }
        val position: Long = player.C()
        viewModel.updatePosition(position)
        val nextCueEndMs: Long = viewModel.getNextCueEndMs()
        // A negative value means no stop is pending; it is reset to -1 first so the stop fires
        // once.
        if (0 <= nextCueEndMs && nextCueEndMs <= position) {
            viewModel.setNextCueEndMs(-1L)
            player.g0()
            player.d0(1, false)
        } else {
            val cues: List<Cue> = viewModel.getEmbeddedTracks()
            if (!cues.isEmpty()) {
                // Cue times are compared on this shifted clock, e.g. position 12000 with offset
                // 500 gives 11500.
                val clean: Long = position - clickHandler.g()
                val repeat: Cue? = viewModel.getRepeatRange()
                if (repeat != null) {
                    val clipStart: Long = repeat.getStartMs()
                    // Jump back to the start of the repeated cue once playback leaves it
                    if (clean >= repeat.getEndMs() + 150 || clean < clipStart - 2000) {
                        val resumeTarget = (clipStart - 60) + clickHandler.g()
                        player.o(if (resumeTarget < 0) 0L else resumeTarget, 5)
                        viewModel.updatePosition(player.C())
                    }
                } else if (viewModel.isPauseEachLine()) {
                    val currentCue: Int = SubtitleTiming.cueIndexAt(clean, cues)
                    val activeCue: Int = viewModel.getActiveCueIndex()
                    // Skipping the cue already paused on keeps playback from stopping twice on one
                    // line.
                    if (activeCue >= 0 && currentCue != activeCue && activeCue != viewModel.getSeekedCueIndex()) {
                        val ended: Cue? = cues.getOrNull(activeCue)
                        if (ended != null) {
                            val end: Long = ended.getEndMs()
                            // Pause only when the line has just ended
                            if (clean >= end - 60 && clean < end + 1500) {
                                viewModel.setSeekedCueIndex(activeCue)
                                player.g0()
                                player.d0(1, false)
                            }
                        }
                    }
                    // Stored every tick, even when no pause happens, so the next tick compares
                    // against this cue.
                    viewModel.setActiveCueIndex(currentCue)
                }
            }
        }
        if (SystemClock.elapsedRealtime() - viewModel.getPositionSyncedAt() > 10000L) {
            viewModel.startSyncLoop()
        }
        // About 30 ticks a second.
        delay(33L)
    }
}

internal suspend fun watchCaptionModelStatus(scope: CoroutineScope, viewModel: PlayerViewModel) {
    while (scope.isActive) {
        val downloading: ModelStatus = ModelDownloader.getStatus(viewModel.getApplication())
        viewModel.getLiveCaptionState().setValue(downloading)
        // Ordinal 1 keeps polling, 3 means the model is installed; anything else ends the watch
        when (viewModel.getCaptionModelStatus().getState().ordinal) {
            1 -> delay(500L)
            3 -> {
                Analytics.capture("player_caption_model", mapOf(
                    Pair("action", "installed")
                ))
                if (viewModel.isLiveCaptionsActive()) {
                    val captioner = viewModel.getLiveCaptioner()
                    // Restarts only an enabled captioner that was waiting for the model or had
                    // failed.
                    if (captioner.isEnabled() && (captioner.getState() == CaptionState.NeedsModel || captioner.getState() == CaptionState.Failed)) {
                        captioner.setState(CaptionState.Loading)
                        captioner.start(captioner.getSource())
                    }
                }
                return
            }
            else -> {
                if (viewModel.getCaptionModelStatus().getError() != null) {
                    Analytics.capture("player_caption_model", mapOf(Pair("action", "failed"), Pair("reason", viewModel.getCaptionModelStatus().getError())))
                }
                return
            }
        }
    }
}
