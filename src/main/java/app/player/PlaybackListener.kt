package app.player

import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import analytics.Analytics
import app.matroska.EmbeddedTrack
import app.matroska.LanguageUtils
import app.matroska.SubtitleText
import app.matroska.SubtitleTrack
import app.media.MediaUris
import kotlinx.coroutines.launch
import java.util.Locale

/** Playback events of a [PlayerViewModel]. */
class PlaybackListener(
    @JvmField val viewModel: PlayerViewModel
) : Player.Listener {

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        viewModel.updatePosition(viewModel.player.currentPosition)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        viewModel.isPlaying.value = isPlaying
        // The position is refreshed on both play and pause, so it matches the moment the state
        // changed.
        viewModel.updatePosition(viewModel.player.currentPosition)
        if (isPlaying) {
            viewModel.setRestartPending(false)
            val job = viewModel.positionJob
            // A new tracking loop starts only when none is running, so repeated play events never
            // run two trackPosition loops at once.
            if (job == null || !job.isActive) {
                viewModel.positionJob = viewModel.viewModelScope.launch { trackPosition(this, viewModel) }
            }
        } else {
            viewModel.stopPositionUpdates()
        }
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        val width = size.width
        // A zero or negative width or height leaves the old ratio in place. For example, 1920 × 1
        // / 1080 gives about 1.78.
        if (width > 0) {
            val height = size.height
            if (height > 0) {
                viewModel.aspectRatio.floatValue = width * size.pixelWidthHeightRatio / height
            }
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // Cues with null text are dropped, and the rest are joined one per line. Text that is
        // blank after cleaning clears the shown subtitle.
        val text = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
        viewModel.subtitleText.value = SubtitleText.cleanText(text).ifBlank { null }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val player = viewModel.player
        viewModel.isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            viewModel.duration.longValue = player.duration.coerceAtLeast(0L)
        }
        if (playbackState == Player.STATE_ENDED) {
            viewModel.setRestartPending(true)
            // Negative values are raised to 0 before use, both here and for duration.
            viewModel.updatePosition(player.duration.coerceAtLeast(0L))
            viewModel.stopPositionUpdates()
            if (viewModel.currentMedia() != null) {
                // The finish event is logged only while an item is loaded.
                Analytics.capture("player_video_finished", mapOf("has_subtitle" to viewModel.currentPrimaryCues().isNotEmpty()))
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val audioOptions = ArrayList<AudioOption>()
        val groups = tracks.groups
        // audioNumber counts audio tracks across all groups, so the fallback names stay distinct.
        // With two audio groups of two tracks each, the last track is number 4.
        var audioNumber = 0
        groups.forEachIndexed { groupIndex, group ->
            // track type 1: audio
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    audioNumber++
                    val format = group.getTrackFormat(trackIndex)
                    // The name falls back from the display name of the language, to the label, to a
                    // numbered label.
                    val name = LanguageUtils.languageName(format.language) ?: format.label ?: "\u0635\u062f\u0627\u06cc $audioNumber"
                    val channels = when (format.channelCount) {
                        1 -> "\u0645\u0648\u0646\u0648"
                        2 -> "\u0627\u0633\u062a\u0631\u06cc\u0648"
                        6 -> "\u06f5.\u06f1"
                        8 -> "\u06f7.\u06f1"
                        else -> null
                    }
                    // Unlisted MIME types add no codec part. The two DTS types share one label,
                    // and so do the two E-AC3 types.
                    val codec = when (format.sampleMimeType) {
                        "audio/eac3-joc" -> "E-AC3"
                        "audio/vnd.dts" -> "DTS"
                        "audio/vorbis" -> "Vorbis"
                        "audio/mp4a-latm" -> "AAC"
                        "audio/ac3" -> "AC3"
                        "audio/eac3" -> "E-AC3"
                        "audio/flac" -> "FLAC"
                        "audio/mpeg" -> "MP3"
                        "audio/opus" -> "Opus"
                        "audio/vnd.dts.hd" -> "DTS"
                        "audio/true-hd" -> "TrueHD"
                        else -> null
                    }
                    // Only the parts that are present are joined. For example, with no codec match
                    // the label is the name and the channel part joined by " · ".
                    val label = listOfNotNull(name, channels, codec).joinToString(" \u00b7 ")
                    // groupIndex is the position in the full groups list, not among audio groups
                    // only.
                    audioOptions.add(AudioOption(groupIndex, trackIndex, label, group.isTrackSelected(trackIndex), group.isTrackSupported(trackIndex)))
                }
            }
        }
        viewModel.audioTracks.value = audioOptions
        val item = viewModel.currentMedia()
        if (item != null && MediaUris.supportsEmbeddedSubtitles(item.uri) && viewModel.embeddedSubtitlesEnabled.value) {
            // embedded subtitles are already listed for this item
            if (viewModel.currentSubtitleTracks().any { it.source is EmbeddedTrack }) {
                viewModel.applyEmbeddedTrackSelection()
                return
            }
            val embedded = ArrayList<SubtitleTrack>()
            // track type 3: text
            groups.filter { it.type == C.TRACK_TYPE_TEXT }.forEachIndexed { index, group ->
                val number = index + 1
                val format = group.getTrackFormat(0)
                // The id is the text after the last ':' in the format id when it parses as a number,
                // else the group's 1-based number. For example, "2:5" gives 5, "7" gives 7, and
                // "x" or null gives number.
                val id = format.id?.substringAfterLast(':')?.toLongOrNull() ?: number.toLong()
                val mimeType = format.sampleMimeType ?: format.containerMimeType ?: "text"
                // image-based subtitle formats can't be shown as text
                val isBitmap = mimeType.contains("pgs", true) || mimeType.contains("vobsub", true) || mimeType.contains("dvb", true)
                val label = format.label
                    ?: format.language?.let { Locale(it).getDisplayLanguage(Locale("fa")) }
                    ?: "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 $number"
                embedded.add(SubtitleTrack("emb:$id", label, format.language, EmbeddedTrack(id, mimeType), !isBitmap))
            }
            if (embedded.isNotEmpty()) {
                viewModel.subtitleTracks.value = viewModel.currentSubtitleTracks() + embedded
                // Auto-selection runs only when nothing is selected yet, so an existing choice is
                // never replaced.
                if (viewModel.currentPrimarySubtitle() == null) {
                    viewModel.viewModelScope.launch { viewModel.autoSelectSubtitle(item) }
                }
            }
        }
        // This runs on every path, including items without embedded subtitle support.
        viewModel.applyEmbeddedTrackSelection()
    }

    override fun onPlayerError(e: PlaybackException) {
        // user-facing message for the playback error code
        val message = when (e.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0648\u06cc\u062f\u06cc\u0648 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "\u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u062a\u0635\u0648\u06cc\u0631 \u0627\u06cc\u0646 \u0641\u06cc\u0644\u0645 \u0631\u0627 \u067e\u062e\u0634 \u06a9\u0646\u062f"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "\u0628\u0647 \u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0648\u0635\u0644 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06cc\u0627 \u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "\u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0628\u0647 \u06cc\u06a9 \u0648\u06cc\u062f\u06cc\u0648 \u0646\u0645\u06cc\u200c\u0631\u0633\u062f (\u0627\u062d\u062a\u0645\u0627\u0644\u0627\u064b \u0635\u0641\u062d\u0647\u200c\u06cc \u0648\u0628 \u0627\u0633\u062a)"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "\u0644\u06cc\u0646\u06a9 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f\u061b \u0634\u0627\u06cc\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u06cc\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0648\u0631\u0648\u062f \u062f\u0627\u0631\u062f"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "\u0641\u0627\u06cc\u0644 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u0634\u0627\u06cc\u062f \u062c\u0627\u0628\u0647\u200c\u062c\u0627 \u06cc\u0627 \u067e\u0627\u06a9 \u0634\u062f\u0647"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "\u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u062e\u0648\u0627\u0646\u062f\u0646 \u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u0646\u062f\u0627\u0631\u06cc\u0645"
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "\u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0628\u0627\u0632 \u0646\u0634\u062f"
            else -> "\u067e\u062e\u0634 \u0646\u0634\u062f (${e.errorCodeName})"
        }
        viewModel.loadError.value = message
        Analytics.capture("player_playback_failed", mapOf("code" to e.errorCodeName))
    }
}
