// Stand-in for media3's ExoPlayer implementation: a plain player. prepare() reads the media behind the item's Uri
// (media.MediaHeaders: WAV, MP4, Matroska/WebM) for its duration, picture size and tracks, then goes BUFFERING → READY
// (or IDLE with a PlaybackException) through listener calls posted on the player's looper. While playing, the position
// moves with SystemClock.uptimeMillis (the main looper's clock under Robolectric) times the speed, and ENDED comes at
// the duration. A WAV's PCM for the span played is handed to the renderers factory's audio sink and its processors.
// Nothing is decoded: no picture, no sound, no text cues.
package androidx.media3.exoplayer

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import media.MediaHeaders
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.ceil

internal class ExoPlayerImpl(builder: ExoPlayer.Builder) : ExoPlayer {
    private val context = builder.context
    private val dataSources = builder.mediaSourceFactory.dataSourceFactory
    private val trackSelector = builder.trackSelector
    private val audioSink = builder.renderersFactory.audioSink()
    private val seekBackIncrementMs = builder.seekBackIncrementMs
    private val seekForwardIncrementMs = builder.seekForwardIncrementMs
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()

    private var mediaItem: MediaItem? = null
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var error: PlaybackException? = null
    private var parameters = PlaybackParameters.DEFAULT
    private var seekParameters = SeekParameters.DEFAULT
    private var durationMs = C.TIME_UNSET
    private var videoSize = VideoSize.UNKNOWN
    private var groups = emptyList<TrackGroup>()
    private var tracks = Tracks.EMPTY
    private var released = false

    /** Position at [sinceMs] (uptime); while playing the position has moved on from it since. */
    private var positionMs = 0L
    private var sinceMs = 0L

    /** Counts loads, so that the result of a load that a newer item replaced is dropped. */
    private var loads = 0
    private var copy: File? = null
    private var pcm: RandomAccessFile? = null
    private var wav: MediaHeaders.Wav? = null
    /** Frames of the WAV already handed to the audio sink. */
    private var fedFrames = 0L

    private val tick = Runnable { update() }

    override fun addListener(listener: Player.Listener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) = change {
        unload()
        this.mediaItem = mediaItem
        positionMs = 0
        setTracks(emptyList())
        if (state != Player.STATE_IDLE) load()
    }

    override fun getCurrentMediaItem(): MediaItem? = mediaItem

    override fun prepare() {
        if (state != Player.STATE_IDLE || released) return
        change {
            if (error != null) {
                error = null
                listeners.forEach { it.onPlayerErrorChanged(null) }
            }
            if (mediaItem == null) setState(Player.STATE_ENDED) else load()
        }
    }

    override fun play() = setPlayWhenReady(true)

    override fun pause() = setPlayWhenReady(false)

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (this.playWhenReady == playWhenReady) return
        change {
            this.playWhenReady = playWhenReady
            listeners.forEach { it.onPlayWhenReadyChanged(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
        }
    }

    override fun getPlayWhenReady() = playWhenReady

    override fun isPlaying() = state == Player.STATE_READY && playWhenReady

    override fun getPlaybackState() = state

    override fun getPlayerError() = error

    override fun getCurrentPosition(): Long {
        if (!isPlaying()) return positionMs
        val moved = positionMs + ((SystemClock.uptimeMillis() - sinceMs) * parameters.speed).toLong()
        return if (durationMs == C.TIME_UNSET) moved else minOf(moved, durationMs)
    }

    override fun getDuration() = durationMs

    override fun seekTo(positionMs: Long) {
        if (released) return
        val old = getCurrentPosition()
        val target = if (durationMs == C.TIME_UNSET) maxOf(0, positionMs) else positionMs.coerceIn(0, durationMs)
        change {
            this.positionMs = target
            val item = mediaItem
            listeners.forEach {
                it.onPositionDiscontinuity(Player.PositionInfo(item, old), Player.PositionInfo(item, target), Player.DISCONTINUITY_REASON_SEEK)
            }
            wav?.let { fedFrames = target * it.sampleRate / 1000 }
            audioSink?.flush()
            // As media3: BUFFERING until the new position is ready (READY, or ENDED at the duration), posted.
            if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
                setState(Player.STATE_BUFFERING)
                val load = loads
                handler.post {
                    if (load == loads && state == Player.STATE_BUFFERING) change {
                        setState(if (durationMs != C.TIME_UNSET && this.positionMs >= durationMs) Player.STATE_ENDED else Player.STATE_READY)
                    }
                }
            }
        }
    }

    override fun seekBack() = seekTo(getCurrentPosition() - seekBackIncrementMs)

    override fun seekForward() = seekTo(getCurrentPosition() + seekForwardIncrementMs)

    override fun setSeekParameters(seekParameters: SeekParameters?) {
        this.seekParameters = seekParameters ?: SeekParameters.DEFAULT
    }

    override fun getSeekParameters() = seekParameters

    override fun setPlaybackSpeed(speed: Float) = setPlaybackParameters(parameters.withSpeed(speed))

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        if (playbackParameters == parameters) return
        change {
            parameters = playbackParameters
            listeners.forEach { it.onPlaybackParametersChanged(playbackParameters) }
        }
    }

    override fun getPlaybackParameters() = parameters

    override fun getTrackSelectionParameters(): TrackSelectionParameters = trackSelector.parameters

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        trackSelector.setParameters(parameters)
        // Listeners are told even when the new parameters equal the current ones; media3 returns
        // early without a callback in that case.
        listeners.forEach { it.onTrackSelectionParametersChanged(trackSelector.parameters) }
        setTracks(groups)
    }

    override fun getCurrentTracks() = tracks

    override fun getVideoSize() = videoSize

    override fun release() {
        if (released) return
        positionMs = getCurrentPosition()
        released = true
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        unload()
        audioSink?.reset()
        state = Player.STATE_IDLE
    }

    /**
     * Runs [block], a change that may start or stop playback: the position is fixed first, and afterwards
     * onIsPlayingChanged is told and the position ticks are set up again.
     */
    private inline fun change(block: () -> Unit) {
        val wasPlaying = isPlaying()
        positionMs = getCurrentPosition()
        sinceMs = SystemClock.uptimeMillis()
        block()
        val playing = isPlaying()
        if (wasPlaying != playing) listeners.forEach { it.onIsPlayingChanged(playing) }
        update()
    }

    private fun setState(state: Int) {
        if (this.state == state) return
        this.state = state
        listeners.forEach { it.onPlaybackStateChanged(state) }
    }

    /** While playing: hands the PCM played so far to the sink, ends at the duration, else ticks again soon. */
    private fun update() {
        handler.removeCallbacks(tick)
        if (!isPlaying()) return
        val position = getCurrentPosition()
        feed(position)
        if (durationMs != C.TIME_UNSET && position >= durationMs) {
            change { setState(Player.STATE_ENDED) }
            return
        }
        val untilEnd = if (durationMs == C.TIME_UNSET) TICK_MS else ceil((durationMs - position) / parameters.speed).toLong()
        handler.postDelayed(tick, untilEnd.coerceIn(1, TICK_MS))
    }

    /**
     * media3's audio renderer writes PCM ahead of the playing position for its AudioTrack to play
     * out; this hands over only frames the position has already passed.
     */
    private fun feed(positionMs: Long) {
        val wav = wav ?: return
        val sink = audioSink ?: return
        val file = pcm ?: return
        val end = minOf(positionMs * wav.sampleRate / 1000, wav.dataSize / wav.bytesPerFrame)
        if (end <= fedFrames) return
        val bytes = ByteArray(((end - fedFrames) * wav.bytesPerFrame).toInt())
        file.seek(wav.dataOffset + fedFrames * wav.bytesPerFrame)
        file.readFully(bytes)
        val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buffer.put(bytes).flip()
        sink.handleBuffer(buffer, fedFrames * 1_000_000 / wav.sampleRate, 1)
        fedFrames = end
    }

    /** Goes to BUFFERING and reads the item's media: local media at once, http(s) on a thread; the result is posted. */
    private fun load() {
        val uri = mediaItem?.localConfiguration?.uri ?: return
        val load = ++loads
        setState(Player.STATE_BUFFERING)
        val target = File(context.cacheDir, "media3-${System.identityHashCode(this)}-$load").also { copy = it }
        if (uri.scheme?.lowercase()?.startsWith("http") == true) {
            thread(name = "media3-load") {
                val result = read(uri, target)
                handler.post { loaded(load, result) }
            }
        } else {
            // A local file is read right here on the calling thread, so prepare() and
            // setMediaItem() block until its header is read; media3 does all media I/O on its
            // playback thread instead.
            val result = read(uri, target)
            handler.post { loaded(load, result) }
        }
    }

    /** The file and its header, or the PlaybackException that stopped the read. */
    private fun read(uri: Uri, target: File): Any = try {
        val file = dataSources.open(uri, target)
        val info = MediaHeaders.read(file) ?: throw PlaybackException(
            "no media header read from $uri", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
        Triple(file, info, MediaHeaders.wav(file))
    } catch (e: PlaybackException) {
        e
    } catch (e: Exception) {
        PlaybackException(e.message, e, PlaybackException.ERROR_CODE_UNSPECIFIED)
    }

    private fun loaded(load: Int, result: Any) {
        if (load != loads || released || state != Player.STATE_BUFFERING) return
        if (result is PlaybackException) {
            change {
                error = result
                listeners.forEach { it.onPlayerErrorChanged(result) }
                listeners.forEach { it.onPlayerError(result) }
                setState(Player.STATE_IDLE)
            }
            return
        }
        @Suppress("UNCHECKED_CAST")
        result as Triple<File, MediaHeaders.Info, MediaHeaders.Wav?>
        val (file, info, wav) = result
        change {
            durationMs = if (info.durationMs > 0) info.durationMs else C.TIME_UNSET
            if (durationMs != C.TIME_UNSET) positionMs = minOf(positionMs, durationMs)
            val found = ArrayList<TrackGroup>()
            if (info.width > 0) {
                found += TrackGroup("1", Format.Builder().setId("1").setContainerMimeType(info.mime)
                    .setWidth(info.width).setHeight(info.height).build())
            }
            // Each audio track of an MP4 or Matroska file is a group of its own (nothing to decode: the MIME is unknown).
            info.audio.forEachIndexed { i, (language, label) ->
                found += TrackGroup("a$i", Format.Builder().setId("a$i").setContainerMimeType(info.mime)
                    .setSampleMimeType("audio/x-unknown").setLanguage(language).setLabel(label).build())
            }
            if (wav != null) {
                found += TrackGroup("0", Format.Builder().setId("0").setContainerMimeType(info.mime).setSampleMimeType("audio/raw")
                    .setChannelCount(wav.channels).setSampleRate(wav.sampleRate).setPcmEncoding(encoding(wav)).build())
                this.wav = wav
                pcm = RandomAccessFile(file, "r")
                fedFrames = positionMs * wav.sampleRate / 1000
                audioSink?.configure(found.last().getFormat(0), 0, null)
            }
            setTracks(found)
            if (info.width > 0) {
                videoSize = VideoSize(info.width, info.height)
                listeners.forEach { it.onVideoSizeChanged(videoSize) }
            }
            setState(Player.STATE_READY)
        }
    }

    /** Selects, per track type, the first track of the first group, unless the type is disabled or overridden. */
    private fun setTracks(groups: List<TrackGroup>) {
        val parameters = trackSelector.parameters
        val taken = HashSet<Int>()
        // media3 scores every track (language, role, bitrate, renderer support) and takes the best
        // one, not simply the first of its type.
        val result = groups.map { group ->
            val override = parameters.overrides[group]
            val selected = BooleanArray(group.length) { index ->
                when {
                    group.type in parameters.disabledTrackTypes -> false
                    override != null -> index in override.trackIndices
                    parameters.overrides.values.any { it.type == group.type } -> false
                    // Only the language decides here; media3 also selects a text track flagged
                    // default or forced.
                    group.type == C.TRACK_TYPE_TEXT && !textWanted(group.getFormat(index).language, parameters) -> false
                    else -> index == 0 && group.type !in taken
                }
            }
            if (selected.any { it }) taken += group.type
            // Every track, the audio/x-unknown ones too, is reported as C.FORMAT_HANDLED; media3
            // gives a format that no renderer can play an unsupported support value.
            Tracks.Group(group, false, IntArray(group.length) { C.FORMAT_HANDLED }, selected)
        }
        val changed = groups != this.groups || result.zip(tracks.groups).any { (a, b) ->
            (0 until a.length).any { a.isTrackSelected(it) != b.isTrackSelected(it) }
        }
        this.groups = groups
        tracks = Tracks(result)
        if (changed) listeners.forEach { it.onTracksChanged(tracks) }
    }

    private fun textWanted(language: String?, parameters: TrackSelectionParameters) =
        if (language == null || language == "und") parameters.selectUndeterminedTextLanguage
        else parameters.preferredTextLanguages.any { language.startsWith(it) }

    private fun encoding(wav: MediaHeaders.Wav) = when {
        wav.floatSamples -> C.ENCODING_PCM_FLOAT
        wav.bitsPerSample == 8 -> C.ENCODING_PCM_8BIT
        wav.bitsPerSample == 24 -> C.ENCODING_PCM_24BIT
        wav.bitsPerSample == 32 -> C.ENCODING_PCM_32BIT
        else -> C.ENCODING_PCM_16BIT
    }

    /** Forgets the loaded media: the PCM file, the copy, the duration and picture size. */
    private fun unload() {
        loads++
        pcm?.close()
        pcm = null
        wav = null
        copy?.delete()
        copy = null
        audioSink?.flush()
        durationMs = C.TIME_UNSET
        videoSize = VideoSize.UNKNOWN
        if (state != Player.STATE_IDLE) setState(Player.STATE_BUFFERING)
    }

    private companion object {
        const val TICK_MS = 40L
    }
}
