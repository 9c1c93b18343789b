package app.player

import androidx.lifecycle.viewModelScope
import analytics.Analytics
import app.intstack.Clearable
import app.intstack.Flushable
import app.intstack.IntStackHolder
import app.intstack.Releasable
import app.intstack.Stoppable
import app.matroska.EmbeddedTrack
import app.matroska.LanguageUtils
import app.matroska.SubtitleText
import app.matroska.SubtitleTrack
import app.media.MediaUris
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Player listener shared by two owners, chosen by [kind]:
 * kind=0: playback events of a [VideoPlayerViewModel]
 * any other kind: resets the parts of an [IntStackHolder] when [C] is called
 */
class CaptionUpdateTask(
    @JvmField val kind: Int,
    @JvmField val owner: Any
) : G1.S_2 {

    override fun C(value: G1.Q_2?) {
        // Other kinds reset all four holder parts in this order. Each cast throws if a field has
        // another type.
        if (kind == 0) return
        (owner as IntStackHolder).let { (it.clearable as Clearable).clear(); (it.flushable as Flushable).flush(); (it.stoppable as Stoppable).stop(); (it.releasable as Releasable).release() }
    }

    override fun E(error: G1.N?) = Unit

    override fun F(reason: Int, oldPosition: G1.T_2?, newPosition: G1.T_2?) {
        if (kind != 0) return
        // Every kind-0 handler casts owner this way, so a kind-0 task built with another owner
        // throws ClassCastException on its first event.
        val viewModel = owner as VideoPlayerViewModel
        viewModel.updatePosition(viewModel.player.C())
    }

    override fun G(isPlaying: Boolean) {
        if (kind != 0) return
        val viewModel = owner as VideoPlayerViewModel
        viewModel.isPlaying.value = isPlaying
        // The position is refreshed on both play and pause, so it matches the moment the state
        // changed.
        viewModel.updatePosition(viewModel.player.C())
        if (isPlaying) {
            viewModel.setEnded(false)
            val job = viewModel.positionJob
            // A new tracking loop starts only when none is running, so repeated play events never
            // run two trackPosition loops at once.
            if (job == null || !job.isActive) {
                viewModel.positionJob = viewModel.viewModelScope.launch { viewModel.trackPosition() }
            }
        } else {
            viewModel.stopPositionUpdates()
        }
    }

    override fun a(size: G1.k0_2) {
        if (kind != 0) return
        val width = size.a
        // A zero or negative width or height leaves the old ratio in place. For example, 1920 × 1
        // / 1080 gives about 1.78.
        if (width > 0) {
            val height = size.b
            if (height > 0) {
                val viewModel = owner as VideoPlayerViewModel
                viewModel.aspectRatio.floatValue = width * size.c / height
            }
        }
    }

    override fun b(value: Int) = Unit
    override fun c(value: Int) = Unit
    override fun e(value: G1.O?) = Unit
    override fun f(value: G1.H_2?) = Unit

    override fun g(cueGroup: I1.c_2) {
        if (kind != 0) return
        // Cues with null text are dropped, and the rest are joined one per line. Text that is
        // blank after cleaning clears the shown subtitle.
        val text = cueGroup.a.mapNotNull { it.a?.toString() }.joinToString("\n")
        val viewModel = owner as VideoPlayerViewModel
        viewModel.subtitleText.value = SubtitleText.clean(text).ifBlank { null }
    }

    override fun h(value: Int) = Unit
    override fun j(value: Boolean) = Unit
    override fun k() = Unit
    override fun l(value: Boolean) = Unit
    override fun m(value: List<*>?) = Unit
    override fun n(value: Int, flag: Boolean) = Unit
    override fun o(value: Int, flag: Boolean) = Unit
    override fun p(value: G1.e0_2?) = Unit
    override fun q(value: Int) = Unit

    override fun r(playbackState: Int) {
        if (kind != 0) return
        val viewModel = owner as VideoPlayerViewModel
        val player = viewModel.player
        // 2 = buffering, 3 = ready, 4 = ended
        viewModel.isBuffering.value = playbackState == 2
        if (playbackState == 3) {
            viewModel.duration.longValue = player.H().coerceAtLeast(0L)
        }
        if (playbackState == 4) {
            viewModel.setEnded(true)
            // Negative values are raised to 0 before use, both here and for duration.
            viewModel.updatePosition(player.H().coerceAtLeast(0L))
            viewModel.stopPositionUpdates()
            if (viewModel.currentItem() != null) {
                // The finish event is logged only while an item is loaded.
                Analytics.logEvent("player_video_finished", mapOf("has_subtitle" to viewModel.loadedSubtitles().isNotEmpty()))
            }
        }
    }

    override fun s(value: G1.E_2?, reason: Int) = Unit

    override fun t(tracks: G1.g0_2) {
        if (kind != 0) return
        val viewModel = owner as VideoPlayerViewModel
        val audioOptions = ArrayList<AudioTrackOption>()
        val groups = tracks.a
        // audioNumber counts audio tracks across all groups, so the fallback names stay distinct.
        // With two audio groups of two tracks each, the last track is number 4.
        var audioNumber = 0
        groups.forEachIndexed { groupIndex, group ->
            // track type 1: audio
            if (group.b.c == 1) {
                for (trackIndex in 0 until group.a) {
                    audioNumber++
                    val format = group.a(trackIndex)
                    // The name falls back from the display name of format.d, to format.b, to a
                    // numbered label.
                    val name = LanguageUtils.displayName(format.d) ?: format.b ?: "\u0635\u062f\u0627\u06cc $audioNumber"
                    val channels = when (format.F) {
                        1 -> "\u0645\u0648\u0646\u0648"
                        2 -> "\u0627\u0633\u062a\u0631\u06cc\u0648"
                        6 -> "\u06f5.\u06f1"
                        8 -> "\u06f7.\u06f1"
                        else -> null
                    }
                    // Unlisted MIME types add no codec part. The two DTS types share one label,
                    // and so do the two E-AC3 types.
                    val codec = when (format.n) {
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
                    audioOptions.add(AudioTrackOption(groupIndex, trackIndex, label, group.e[trackIndex], group.b(trackIndex)))
                }
            }
        }
        viewModel.audioTracks.value = audioOptions
        val item = viewModel.currentItem()
        if (item != null && MediaUris.supportsEmbeddedSubtitles(item.uri) && viewModel.embeddedSubtitlesEnabled.value) {
            // embedded subtitles are already listed for this item
            if (viewModel.subtitleTracks().any { it.source is EmbeddedTrack }) {
                viewModel.syncSubtitleSelection()
                return
            }
            val embedded = ArrayList<SubtitleTrack>()
            // track type 3: text
            groups.filter { it.b.c == 3 }.forEachIndexed { index, group ->
                val number = index + 1
                val format = group.a(0)
                // The id is the text after the last ':' in format.a when it parses as a number,
                // else the group's 1-based number. For example, "2:5" gives 5, "7" gives 7, and
                // "x" or null gives number.
                val id = format.a?.substringAfterLast(':')?.toLongOrNull() ?: number.toLong()
                val mimeType = format.n ?: format.k_2 ?: "text"
                // image-based subtitle formats can't be shown as text
                val isBitmap = mimeType.contains("pgs", true) || mimeType.contains("vobsub", true) || mimeType.contains("dvb", true)
                val label = format.b
                    ?: format.d?.let { Locale(it).getDisplayLanguage(Locale("fa")) }
                    ?: "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 $number"
                embedded.add(SubtitleTrack("emb:$id", label, format.d, EmbeddedTrack(id, mimeType), !isBitmap))
            }
            if (embedded.isNotEmpty()) {
                viewModel.subtitleTracksState.value = viewModel.subtitleTracks() + embedded
                // Auto-selection runs only when nothing is selected yet, so an existing choice is
                // never replaced.
                if (viewModel.selectedSubtitle() == null) {
                    viewModel.viewModelScope.launch { viewModel.autoSelectSubtitle(item) }
                }
            }
        }
        // This runs on every path, including items without embedded subtitle support.
        viewModel.syncSubtitleSelection()
    }

    override fun u(value: Boolean) = Unit
    override fun v(first: Int, second: Int) = Unit
    override fun w(value: G1.J_2?) = Unit
    override fun y(value: G1.P_2?) = Unit

    override fun z(e: G1.N) {
        if (kind != 0) return
        val viewModel = owner as VideoPlayerViewModel
        // user-facing message for the playback error code
        val message = when (e.j) {
            3001, 3003 -> "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0648\u06cc\u062f\u06cc\u0648 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f"
            4001, 4004, 4005 -> "\u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u062a\u0635\u0648\u06cc\u0631 \u0627\u06cc\u0646 \u0641\u06cc\u0644\u0645 \u0631\u0627 \u067e\u062e\u0634 \u06a9\u0646\u062f"
            2001, 2002 -> "\u0628\u0647 \u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0648\u0635\u0644 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06cc\u0627 \u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646"
            2003 -> "\u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0628\u0647 \u06cc\u06a9 \u0648\u06cc\u062f\u06cc\u0648 \u0646\u0645\u06cc\u200c\u0631\u0633\u062f (\u0627\u062d\u062a\u0645\u0627\u0644\u0627\u064b \u0635\u0641\u062d\u0647\u200c\u06cc \u0648\u0628 \u0627\u0633\u062a)"
            2004 -> "\u0644\u06cc\u0646\u06a9 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f\u061b \u0634\u0627\u06cc\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u06cc\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0648\u0631\u0648\u062f \u062f\u0627\u0631\u062f"
            2005 -> "\u0641\u0627\u06cc\u0644 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u0634\u0627\u06cc\u062f \u062c\u0627\u0628\u0647\u200c\u062c\u0627 \u06cc\u0627 \u067e\u0627\u06a9 \u0634\u062f\u0647"
            2006 -> "\u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u062e\u0648\u0627\u0646\u062f\u0646 \u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u0646\u062f\u0627\u0631\u06cc\u0645"
            2007 -> "\u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0628\u0627\u0632 \u0646\u0634\u062f"
            else -> "\u067e\u062e\u0634 \u0646\u0634\u062f (${e.a()})"
        }
        viewModel.errorMessage.value = message
        Analytics.logEvent("player_playback_failed", mapOf("code" to e.a()))
    }
}
