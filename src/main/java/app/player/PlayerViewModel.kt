package app.player

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import analytics.Analytics
import app.audio.CaptureRenderersFactory
import app.captions.AudioConverter
import app.coroutine.CloseableScope
import app.captions.CaptionController
import app.captions.CaptionState
import app.captions.DownloadState
import app.captions.CaptionSupport
import app.captions.ModelDownloader
import app.captions.ModelStatus
import app.matroska.Cue
import app.matroska.EmbeddedTrack
import app.matroska.ExternalTrack
import app.matroska.LanguageDetector
import app.matroska.LanguageUtils
import app.matroska.SubtitleCache
import app.matroska.SubtitleTrack
import app.media.MediaUris
import app.playback.PlayerPrefs
import app.playback.WatchDatabase
import app.playback.WatchEntry
import app.util.formatOffset
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.abs

/** Holds the player and all per-video playback and subtitle state. */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    // Dependencies
    private val application = application
    val prefs   = PlayerPrefs(application)
    val db: WatchDatabase     = WatchDatabase.getInstance(application)
    val subtitleCache: SubtitleCache = SubtitleCache(application)

    val player: ExoPlayer
    val liveCaptioner: CaptionController

    init {
        // Shared between the renderers (audio tap) and the live-caption engine.
        val audioCapture = AudioConverter()
        val renderersFactory = CaptureRenderersFactory(application, audioCapture)
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // If a decoder fails to initialise, a lower-priority decoder is tried.
        renderersFactory.setEnableDecoderFallback(true)

        // Lets files without a seek index be seeked by assuming a constant bitrate.
        val extractorsFactory = DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true)
            .setConstantBitrateSeekingAlwaysEnabled(true)

        val trackSelector = DefaultTrackSelector(application)
        val parametersBuilder = trackSelector.parameters.buildUpon()
        parametersBuilder.setPreferredTextLanguage("en")
        parametersBuilder.setSelectUndeterminedTextLanguage(true)
        parametersBuilder.setAllowVideoMixedMimeTypeAdaptiveness(true)
        parametersBuilder.setAllowAudioMixedMimeTypeAdaptiveness(true)
        parametersBuilder.setExceedRendererCapabilitiesIfNecessary(true)
        parametersBuilder.setExceedAudioConstraintsIfNecessary(true)
        trackSelector.setParameters(parametersBuilder.build())

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("SamplePlayer/0.2.6 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
        val dataSourceFactory = DefaultDataSource.Factory(application, httpDataSourceFactory)

        // Buffer between 15 s and 50 s. Playback starts with 1 s buffered, or 2 s after a
        // rebuffer. Time thresholds take priority over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 50000, 1000, 2000)
            .setTargetBufferBytes(144179200)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        player = ExoPlayer.Builder(application, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory))
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setSeekBackIncrementMs(10000L)
            .setSeekForwardIncrementMs(10000L)
            .build()
        liveCaptioner = CaptionController(
            application,
            audioCapture,
            { player.currentPosition },
            { player.isPlaying },
        )
    }

    /**
     * Imports through this path pass no language, so it is detected from the label.
     */
    val subtitleSearch = SubtitleSearchViewModel(application, CloseableScope(viewModelScope.coroutineContext)) { uri, label -> loadSubtitleFile(uri, label, null) }

    // ── Playback state (UI observes these) ────────────────────────────────────
    /** The currently-playing video; null until a video is opened. */
    val mediaState = mutableStateOf<MediaInfo?>(null)
    val loadError = mutableStateOf<String?>(null)
    val isLoading = mutableStateOf(false)
    val isProcessing = mutableStateOf(false)
    /** When set, the next play/pause toggle restarts playback from the beginning. */
    val restartPending = mutableStateOf(false)
    val duration = mutableLongStateOf(0L)
    val positionMs = mutableLongStateOf(0L)
    val playbackSpeed = mutableFloatStateOf(1f)
    /** Video aspect ratio (width/height); defaults to 16:9. */
    val aspectRatio = mutableFloatStateOf(16f / 9f)
    val isPlaying = mutableStateOf(false)
    val isBuffering = mutableStateOf(false)
    /** Position the current video resumed from; null when it started from the beginning or a scene. */
    val resumedFromMs = mutableStateOf<Long?>(null)
    /** Text of the subtitle track the player renders itself (embedded), null when none. */
    val subtitleText = mutableStateOf<String?>(null)
    /** Share (0..1) of the embedded subtitles read so far; null when none are being read. */
    val extractProgress = subtitleCache.extractProgress
    /** Set while the user has hidden the subtitle line. */
    val subtitleHidden = mutableStateOf(false)
    internal val audioTracks = mutableStateOf<List<AudioOption>>(emptyList())
    val embeddedSubtitlesEnabled = mutableStateOf(true)
    /** The position loop ([trackPosition]) while playing. */
    var positionJob: Job? = null

    // ── Subtitles state ───────────────────────────────────────────────────────
    /** Subtitle tracks discovered for the current video (external and embedded). */
    val subtitleTracks = mutableStateOf<List<SubtitleTrack>>(emptyList())
    /** Active (primary) subtitle track, null when off. */
    val primarySubtitle = mutableStateOf<SubtitleTrack?>(null)
    /** Cues of the primary subtitle. */
    val primaryCues = mutableStateOf<List<Cue>>(emptyList())
    val secondarySubtitle = mutableStateOf<SubtitleTrack?>(null)
    /** Cues of the secondary (dual) subtitle. */
    val secondaryCues = mutableStateOf<List<Cue>>(emptyList())
    val subtitleFontScale = mutableStateOf<Float?>(null)
    /** Set once the subtitle tracks of the current video have been discovered. */
    val hasSubtitles = mutableStateOf(false)
    val pendingSelection = mutableStateOf<String?>(null)
    /** True while the primary subtitle is an embedded track that the player renders itself. */
    val isEmbeddedActive = mutableStateOf(false)
    /** Offset (ms) added to subtitle-cue time to get the player position. */
    val subtitleOffsetMs = mutableLongStateOf(0L)
    /** Cue being repeated; null = off. */
    val repeatRange = mutableStateOf<Cue?>(null)
    val pauseEachLine = mutableStateOf(prefs.prefs.getBoolean("pauseEachLine", false))
    val externalTracks = mutableStateOf<List<SubtitleTrack>>(emptyList())

    // ── Transport / overlay state ─────────────────────────────────────────────
    val pendingSeekMs = mutableStateOf<Long?>(null)
    /** Transient overlay message; null when nothing is shown. */
    val toastMessage  = mutableStateOf<ToastMessage?>(null)
    /** Whether the live-caption engine is currently on for this player instance. */
    val liveCaptionsActive = mutableStateOf(false)
    /** Live-caption model status, seeded from disk. */
    val liveCaptionState = mutableStateOf(ModelDownloader.getStatus(application))
    /** True when the device can run the caption model, or [SpeechRecognizer] on-device recognition is available. */
    val liveCaptionsSupported: Boolean = ModelDownloader.hasNativeLibrary(application) ||
        CaptionController.supportsOnDevice && SpeechRecognizer.isRecognitionAvailable(application)
    /** Parsed cues per subtitle track id. */
    private val cueCache = ConcurrentHashMap<String, List<Cue>>()
    /** Running body of [openMedia]. */
    private var loadJob: Job? = null
    /** Loads the embedded subtitles of the current video into [cueCache]. */
    private var embeddedLoadJob: Deferred<Unit>? = null
    /** Observes the caption-model download started by [downloadCaptionModel]. */
    private var captionModelJob: Job? = null
    /** In-flight primary-subtitle load, cancelled when the user picks again. */
    private var primarySelectJob: Job? = null
    private var secondarySelectJob: Job? = null

    private var liveJob: Job? = null
    /**
     * -1 means no active cue.
     */
    var activeCueIndex   = -1
    var cueIndexHint     = -1
    var nextCueEndMs     = -1L          // cue end + 500ms for a one-shot cue replay; -1 = none active
    var positionSyncedAt: Long = 0L

    private val playerListener: Player.Listener = PlaybackListener(this)

    init {
        player.addListener(playerListener)
    }

    // ── Subtitle loading ──────────────────────────────────────────────────────

    private suspend fun loadCues(track: SubtitleTrack): List<Cue> {
        cueCache[track.id]?.let { return it }
        val media = currentMedia() ?: return emptyList()
        when (val source = track.source) {
            is ExternalTrack -> {
                val cues = withContext(Dispatchers.IO) { subtitleCache.loadExternalSync(source.uri) }
                // An empty result is not cached, so a later call reads the file again.
                if (cues.isNotEmpty()) cueCache[track.id] = cues
                return cues
            }
            is EmbeddedTrack -> {
                // Embedded tracks of http(s) media are never extracted here. The player renders
                // them instead.
                if (MediaUris.isHttpScheme(media.uri)) return emptyList()
                val cues = withContext(Dispatchers.IO) { subtitleCache.loadEmbeddedSync(media.uri, track) }
                if (cues != null) {
                    cueCache[track.id] = cues
                    return cues
                }
                // Fall back to the full embedded extraction and read the result from the cache.
                awaitEmbeddedSubtitles(media)
            }
        }
        return cueCache[track.id] ?: emptyList()
    }

    /** Called when a new video has loaded. Discovers its subtitle tracks and restores
     *  the last selections from the watch entry. */
    suspend fun onMediaLoaded(media: MediaInfo, entry: WatchEntry?) {
        val subtitles = withContext(Dispatchers.IO) { subtitleCache.load(media, entry) }

        // The subtitle scan runs off the main thread, so another video may have opened meanwhile.
        // The file name is compared, and a stale result is dropped so it cannot replace the new
        // video's tracks.
        if (currentMedia()?.fileName != media.fileName) return

        subtitleTracks.value = subtitles
        hasSubtitles.value = true

        val prim = pickDefaultSubtitle(entry?.subtitleId, subtitles)
        setPrimarySubtitle(prim, save = false, restartPlayer = false)
        // Dual subtitles default to on. Saving a secondary choice rewrites this preference, so
        // turning the secondary off disables it for later videos.
        if (prefs.prefs.getBoolean("dualSubtitles", true)) {
            setSecondarySubtitle(pickSecondarySubtitle(subtitles, prim, entry?.secondSubtitleId), save = false)
        }

        if (prim == null) {
            // Live captions start automatically only when there is no primary and no text track at
            // all.
            if (subtitles.none { it.isText }) {
                // No text subtitles: start live captions if they are enabled and ready.
                if (prefs.prefs.getBoolean("liveCaptions", false) && liveCaptionsSupported &&
                    (CaptionController.supportsOnDevice && SpeechRecognizer.isRecognitionAvailable(application) || ModelDownloader.isInstalled(application))
                ) startLiveCaptions(auto = true)
            }
        }

        val external = subtitles.count { it.source is ExternalTrack }
        val embedded = subtitles.count { it.source is EmbeddedTrack }
        Analytics.capture("player_subtitles_found", mapOf(
            "external"    to external,
            "embedded"    to embedded,
            "has_english" to subtitles.any { it.isEnglish },
            "has_persian" to subtitles.any { it.isPersian },
        ))

        // Extraction of embedded text starts in the background, so later selections read from the
        // cache.
        if (subtitles.any { it.source is EmbeddedTrack && it.isText }) {
            viewModelScope.launch { awaitEmbeddedSubtitles(media) }
        }
    }

    // ── Subtitle selection ────────────────────────────────────────────────────

    /** Applies a subtitle selection as the primary track. Stops live captions, loads the
     *  track's cues, turns off a secondary that is the same track, and persists the
     *  choice when [save] is set. */
    @JvmOverloads
    fun setPrimarySubtitle(track: SubtitleTrack?, save: Boolean = true, restartPlayer: Boolean = true) {
        // Cancelled so that an earlier, slower load cannot overwrite the cues of this selection.
        primarySelectJob?.cancel()
        // Persists live captions as off only when the choice itself is being saved.
        if (track != null && isLiveCaptionsActive()) stopLiveCaptions(reset = save)
        primarySubtitle.value = track
        // A chosen track shows again a line that "off" hid (PlayerControlAction 3).
        if (track != null) subtitleHidden.value = false
        primaryCues.value = emptyList()
        repeatRange.value = null
        activeCueIndex = -1

        // The same track is not drawn as primary and secondary at once.
        val sec = currentSecondarySubtitle()
        // Only a non-null track clears the secondary. Turning the primary off keeps the secondary.
        if (sec?.id == track?.id && track != null) {
            setSecondarySubtitle(null, save = false)
        }

        // Runs after primaryCues is cleared, so an embedded text track is handed to the player
        // until its cues load.
        applyEmbeddedTrackSelection()

        if (track != null && track.isText) {
            primarySelectJob = viewModelScope.launch { primaryCues.value = loadCues(track) }
        }

        // restartPlayer is also the flag for whether a toast is shown.
        if (restartPlayer) {
            val message = track?.let { "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633: ${it.label}" }
                ?: "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u062e\u0627\u0645\u0648\u0634 \u0634\u062f"
            showToast(ToastMessage(message))
        }

        if (save) {
            updateSubtitleSession()
            Analytics.capture("player_subtitle_selected", mapOf(
                "slot" to "primary", "kind" to subtitleKind(track), "language" to track?.language,
            ))
        }
    }

    fun setSecondarySubtitle(track: SubtitleTrack?, save: Boolean) {
        secondarySelectJob?.cancel()
        secondarySubtitle.value = track
        secondaryCues.value = emptyList()
        if (track != null && track.isText) secondarySelectJob = viewModelScope.launch { secondaryCues.value = loadCues(track) }
        if (save) {
            prefs.prefs.edit().putBoolean("dualSubtitles", track != null).apply()
            updateSubtitleSession()
            Analytics.capture("player_subtitle_selected", mapOf(
                "slot" to "secondary", "kind" to subtitleKind(track), "language" to track?.language,
            ))
        }
    }

    /** Shows a Persian second line (NavigationButtons), or hides the one that shows. */
    fun togglePersian() {
        setSecondarySubtitle(if (currentSecondarySubtitle() != null) null
            else pickSecondarySubtitle(currentSubtitleTracks(), currentPrimarySubtitle(), null), true)
    }

    /** Lets the player render the primary subtitle itself when it is an embedded track
     *  whose cues are not loaded; otherwise disables the player's text tracks. */
    fun applyEmbeddedTrackSelection() {
        val track = currentPrimarySubtitle()
        val embedded = track?.source as? EmbeddedTrack
        // Non-text embedded tracks always go to the player. Embedded text goes to the player only
        // until its cues are loaded into primaryCues.
        val selectInPlayer = track != null && embedded != null && (!track.isText || currentPrimaryCues().isEmpty())
        // True only for non-text embedded tracks, which have no cues to draw.
        isEmbeddedActive.value = embedded != null && track?.isText == false
        val parametersBuilder = (player.trackSelectionParameters as DefaultTrackSelector.Parameters).buildUpon()
        if (!selectInPlayer) {
            pendingSelection.value = null
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            player.trackSelectionParameters = parametersBuilder.build()
            return
        }
        var group: Tracks.Group? = null
        val source = track?.source as? EmbeddedTrack
        if (source != null) {
            val trackNumber = source.trackNumber
            val textGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
            if (textGroups.isNotEmpty()) {
                // A format id's part after ':' must equal the track number. For example, id "2:3"
                // matches track number 3. An id without ':' is compared whole.
                group = textGroups.firstOrNull { candidate ->
                    (0 until candidate.length).any { index ->
                        candidate.getTrackFormat(index).id?.substringAfter(':') == trackNumber.toString()
                    }
                }
                if (group == null) {
                    // Fall back to the position among the embedded subtitle tracks.
                    val embeddedTracks = currentSubtitleTracks().filter { it.source is EmbeddedTrack }
                    // If the track is not among the embedded ones, indexOfFirst gives -1 and
                    // getOrNull gives null.
                    group = textGroups.getOrNull(embeddedTracks.indexOfFirst { it.id == track.id })
                }
            }
        }
        // No matching group leaves the player's current text-track parameters unchanged.
        if (group == null) return
        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        // Always selects the first track of the matched group.
        parametersBuilder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
        player.trackSelectionParameters = parametersBuilder.build()
    }

    // ── Seeking ───────────────────────────────────────────────────────────────

    fun seekBy(deltaMs: Long) {
        seekTo(player.currentPosition + deltaMs, true)
    }

    fun seekTo(positionMs: Long, exact: Boolean) {
        val total = duration.longValue
        var target = positionMs
        // With an unknown duration (0), only negative targets are clamped.
        if (total > 0L) {
            target = target.coerceIn(0L, total)
        } else if (target < 0L) {
            target = 0L
        }
        player.setSeekParameters(if (exact) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
        player.seekTo(target)
        updatePosition(target)
        // Cue lookup restarts from scratch after any jump.
        activeCueIndex = -1
        cueIndexHint = -1
        if (pendingSeekMs.value != null) {
            // A pending seek is dropped once the new target is more than 2000 ms from it. With
            // pending 60000, target 61500 keeps it and 62500 clears it.
            if (abs(target - (pendingSeekMs.value ?: 0L)) > 2000L) {
                pendingSeekMs.value = null
            }
        }
    }

    // ── State setters used by the player screen ───────────────────────────────

    fun setRestartPending(value: Boolean) {
        restartPending.value = value
    }

    fun updatePosition(position: Long) {
        positionMs.longValue = position
    }

    fun setSubtitleFontScale(scale: Float?) {
        subtitleFontScale.value = scale
    }

    fun showToast(text: ToastMessage) {
        toastMessage.value = text
    }

    /** Shifts the subtitle-timing offset by [delta] ms and re-renders the active cue. */
    fun adjustSubtitleOffset(delta: Long) {
        // The offset accumulates. After a delta of -250 from 0, a cue at 5000 shows at player time
        // 4750.
        subtitleOffsetMs.longValue = subtitleOffsetMs.longValue + delta
        activeCueIndex = -1
        showToast(ToastMessage("\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633: " + formatOffset(subtitleOffsetMs.longValue)))
        updateSubtitleSession()
    }

    // ── Live captions ─────────────────────────────────────────────────────────

    fun startLiveCaptions(auto: Boolean) {
        liveCaptionsActive.value = true
        val captioner = liveCaptioner
        // If the engine is already running, only the active flag and the analytics event apply.
        if (!captioner.running) {
            captioner.running = true
            captioner.errorMessage.value = null
            captioner.onDeviceFailed = false
            captioner.hasHeardSpeech = false
            captioner.isRestarting = false
            captioner.setState(CaptionState.Loading)
            // Each start gets a new session number, which is handed to startRecognizer.
            val session = captioner.sessionId + 1
            captioner.sessionId = session
            captioner.audioTap.listener = captioner
            val context = captioner.context
            val onDeviceApi = CaptionController.supportsOnDevice
            // These messages are informational. The recognizer is still started below.
            if (!onDeviceApi) {
                captioner.errorMessage.value = "\u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc " +
                    Build.VERSION.RELEASE +
                    " \u0627\u0633\u062a\u061b \u0645\u062f\u0644 \u06af\u0648\u06af\u0644 \u0627\u0632 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u06f1\u06f3 \u0628\u0647 \u0627\u067e\u200c\u0647\u0627 \u0635\u062f\u0627 \u0645\u06cc\u200c\u06af\u06cc\u0631\u062f."
            } else if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                captioner.errorMessage.value = "\u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0645\u0648\u062a\u0648\u0631 \u06af\u0641\u062a\u0627\u0631 \u0622\u0641\u0644\u0627\u06cc\u0646 \u06af\u0648\u06af\u0644 \u0631\u0627 \u0628\u0647 \u0627\u067e\u200c\u0647\u0627 \u0646\u0645\u06cc\u200c\u062f\u0647\u062f."
            }
            // onDeviceFailed was reset above, so this reduces to the on-device API being present
            // and available. In that case language packs are ensured before the recognizer starts.
            if (onDeviceApi && !captioner.onDeviceFailed && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                CaptionSupport.ensureDownloaded(context) { captioner.startRecognizer(session) }
            } else {
                captioner.startRecognizer(session)
            }
        }
        Analytics.capture("player_live_captions_on", mapOf("auto" to auto))
        // Shown only for a manual start, and only when some engine is ready to use.
        if (!auto && (CaptionController.supportsOnDevice && SpeechRecognizer.isRecognitionAvailable(application) || ModelDownloader.isInstalled(application)))
            showToast(ToastMessage("\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0632\u0646\u062f\u0647 \u0631\u0648\u0634\u0646 \u0634\u062f\u061b \u0686\u0646\u062f \u062b\u0627\u0646\u06cc\u0647 \u0637\u0648\u0644 \u0645\u06cc\u200c\u06a9\u0634\u062f \u062a\u0627 \u0622\u0645\u0627\u062f\u0647 \u0634\u0648\u062f"))
    }

    /** Stops the live-caption engine; [reset] also persists the toggle as off. */
    fun stopLiveCaptions(reset: Boolean) {
        if (isLiveCaptionsActive()) {
            liveCaptionsActive.value = false
            liveCaptioner.stop()
            if (reset) {
                prefs.prefs.edit().putBoolean("liveCaptions", false).apply()
                Analytics.capture("player_live_captions_off", emptyMap())
            }
        }
    }

    /** Turns live captions on from the toggle, replacing any primary subtitle. */
    fun enableLiveCaptions() {
        if (!liveCaptionsSupported) {
            showToast(ToastMessage("\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0632\u0646\u062f\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f"))
            return
        }
        if (currentPrimarySubtitle() != null) {
            setPrimarySubtitle(null, restartPlayer = false)
        }
        prefs.prefs.edit().putBoolean("liveCaptions", true).apply()
        startLiveCaptions(false)
    }

    /** Starts (or resumes) the caption-model download unless it is already on disk or running. */
    fun downloadCaptionModel() {
        // Read before the download starts, so the event reports the state the user acted on.
        val resuming = currentCaptionState().state == DownloadState.Paused
        val context = application
        // Check-then-start is done under a lock on ModelDownloader, so two callers cannot start
        // two download threads.
        synchronized(ModelDownloader) {
            if (!ModelDownloader.isInstalled(context)) {
                val running = ModelDownloader.downloadThread
                // A finished thread is replaced, which is how a paused or failed download resumes.
                if (running == null || !running.isAlive) {
                    ModelDownloader.cancelRequested = false
                    ModelDownloader.statusMessage = null
                    val appContext = context.applicationContext
                    val baseUrl = "https://storage.example/sample/models/captions/kroko-en-2025-08-06".trimEnd('/')
                    ModelDownloader.downloadThread = thread(name = "sample-caption-model") {
                        ModelDownloader.download(appContext, baseUrl)
                    }
                }
            }
        }
        Analytics.capture("player_caption_model", mapOf("action" to if (resuming) "resume" else "download"))
        // Only one collector mirrors download progress into liveCaptionState.
        if (captionModelJob?.isActive == true) return
        captionModelJob = viewModelScope.launch {
            watchCaptionModelStatus(this, this@PlayerViewModel)
        }
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    fun currentCaptionState(): ModelStatus = liveCaptionState.value

    fun isLiveCaptionsActive(): Boolean = liveCaptionsActive.value

    fun currentMedia(): MediaInfo? = mediaState.value

    fun isPauseEachLine(): Boolean = pauseEachLine.value

    fun currentPrimarySubtitle(): SubtitleTrack? = primarySubtitle.value

    fun currentPrimaryCues(): List<Cue> = primaryCues.value

    fun currentRepeatRange(): Cue? = repeatRange.value

    fun currentSecondarySubtitle(): SubtitleTrack? = secondarySubtitle.value

    fun currentSubtitleTracks(): List<SubtitleTrack> = subtitleTracks.value

    fun isLoadingShown(): Boolean = isLoading.value

    /** A video is loaded and has no load error (picture-in-picture is offered only then). */
    val hasLoadedVideo: Boolean get() = currentMedia() != null && loadError.value == null

    // ── File naming ───────────────────────────────────────────────────────────
    fun buildSubtitleFileName(): String {
        val info = currentMedia()
        // A missing or blank title falls back to "subtitle".
        val title = info?.title?.ifBlank { null } ?: "subtitle"
        val track = currentPrimarySubtitle()
        val label = track?.language
        // Characters not allowed in file names become spaces, so "A: B/C" becomes "A  B C".
        val safe = title.replace(Regex("""[\\/:*?"<>|]"""), " ").trim()
        // English subtitles get an ".en.srt" suffix, and all others plain ".srt".
        val ext = if (LanguageUtils.isEnglish(label)) ".en.srt" else ".srt"
        return "$safe$ext"
    }

    // ── Play / pause ──────────────────────────────────────────────────────────
    /** Toggles playback; when a restart is pending, playback first returns to the start. */
    fun playPause() {
        // A pending restart seeks to 0 even when this call pauses.
        if (restartPending.value) {
            player.seekTo(0L)
            setRestartPending(false)
        }

        if (player.isPlaying) {
            player.pause()
            return
        }
        // An idle player, for example after an error, has to be prepared again before play.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    // ── Subtitle repeat ────────────────────────────────────────────────────────
    /** Starts repeating [cue], or turns repeat off when it is already on. */
    fun setRepeatRange(cue: Cue?) {
        // Any call while repeat is on turns it off, even with a different cue.
        val next = if (currentRepeatRange() == null && cue != null) cue else null
        repeatRange.value = next
        if (currentRepeatRange() != null) {
            // Subtitle time plus offset = player time.
            seekTo(subtitleOffsetMs.longValue + cue!!.startMs, true)
            player.play()
        }
        showToast(ToastMessage(if (currentRepeatRange() != null) "\u062a\u06a9\u0631\u0627\u0631 \u0647\u0645\u06cc\u0646 \u062c\u0645\u0644\u0647"
            else "\u062a\u06a9\u0631\u0627\u0631 \u062e\u0627\u0645\u0648\u0634 \u0634\u062f"))
        Analytics.capture("player_repeat_toggled", mapOf("on" to (currentRepeatRange() != null)))
    }

    /** Adds a subtitle file as a track and selects it. A Persian file goes to the secondary
     *  slot when a non-Persian primary is showing. Returns null when the file could not be read. */
    suspend fun loadSubtitleFile(uri: Uri, label: String, language: String?): SubtitleImportResult? {
        var track = externalTrack(uri, label, language ?: LanguageDetector.fromLabel(label))
        val cues = withContext(Dispatchers.IO) { subtitleCache.loadPickedFile(uri, label) }
        // A null or empty parse shows the unreadable-file toast and returns null.
        if (cues != null && cues.isNotEmpty()) {
            cueCache[track.id] = cues
            val persian = if (!track.isPersian) {
                // Decide from the text: more Arabic-script than Latin letters means Persian.
                val sample = cues.take(40).joinToString(" ") { it.text }
                var persianChars = 0
                var latinChars = 0
                for (ch in sample) {
                    // Counts Arabic-script letters (U+0600–06FF, FB50–FDFF, FE70–FEFF) against
                    // ASCII letters in the first 40 cues. A tie counts as not Persian. For
                    // example, 120 against 80 is Persian.
                    if (ch in '\u0600'..'\u06FF' || ch in '\uFB50'..'\uFDFF' || ch in '\uFE70'..'\uFEFF') {
                        persianChars++
                    } else if (ch in 'A'..'Z' || ch in 'a'..'z') {
                        latinChars++
                    }
                }
                persianChars > latinChars
            } else {
                true
            }
            // An explicit language is never overridden. Only a missing one becomes "fa".
            if (persian && track.language == null) {
                track = track.copy(language = "fa")
            }
            val imported = track
            // A re-import of the same file has the same id, so the earlier entry is replaced and
            // the new one is appended last.
            val newList = currentSubtitleTracks().filter { it.id != imported.id } + imported
            subtitleTracks.value = newList
            // A Persian file goes to the secondary slot when a non-Persian primary is showing.
            // Otherwise it becomes the primary.
            if (persian && currentPrimarySubtitle() != null) {
                val currentPrimary = currentPrimarySubtitle()
                if (currentPrimary == null || !currentPrimary.isPersian) {
                    setSecondarySubtitle(imported, save = true)
                    showToast(ToastMessage("\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0641\u0627\u0631\u0633\u06cc \u0628\u0627\u0644\u0627\u06cc \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc \u0646\u0634\u0627\u0646 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f"))
                } else {
                    setPrimarySubtitle(imported)
                }
            } else {
                setPrimarySubtitle(imported)
            }
            return SubtitleImportResult(cues.size, persian)
        }
        showToast(ToastMessage("\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f"))
        return null
    }

    // ── Media ─────────────────────────────────────────────────────────────────

    /** Opens a video, or just seeks when [uri] is the one already playing. */
    fun openMedia(uri: Uri, title: String?, filePath: String?, startMs: Long?, endMs: Long?, referrer: String?) {
        val media = currentMedia()
        // The same video is recognised by either URI. startMs is then treated as a jump to a cue:
        // the seek lands 400 ms early, clamped at 0.
        if (media != null && (media.uri == uri || media.lastingUri == uri)) {
            if (startMs != null) {
                val start = startMs - 400L
                seekTo(if (start >= 0L) start else 0L, true)
                // One-shot replay end. With startMs 10000 and no endMs, the seek goes to 9600 and
                // nextCueEndMs becomes 14500.
                nextCueEndMs = (endMs ?: (4000 + startMs)) + 500L
                player.play()
            }
            return
        }
        // This must run before any state is cleared. mediaState still holds the outgoing video
        // here, so its position is saved under its own file name.
        saveSession()
        embeddedLoadJob?.cancel()
        embeddedLoadJob = null
        primarySelectJob?.cancel()
        secondarySelectJob?.cancel()
        cueCache.clear()
        subtitleTracks.value = emptyList()
        primarySubtitle.value = null
        primaryCues.value = emptyList()
        secondarySubtitle.value = null
        secondaryCues.value = emptyList()
        setSubtitleFontScale(null)
        hasSubtitles.value = false
        pendingSelection.value = null
        isEmbeddedActive.value = false
        repeatRange.value = null
        loadError.value = null
        setRestartPending(false)
        duration.longValue = 0L
        updatePosition(0L)
        activeCueIndex = -1
        cueIndexHint = -1
        nextCueEndMs = -1L
        pendingSeekMs.value = null
        // Cancels a still-running open of another video before this one starts.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            isLoading.value = true
            // Sets mediaState before onMediaLoaded, so the file-name check there accepts this load.
            OpenVideoJob(this@PlayerViewModel, uri, startMs, endMs, referrer ?: "library", title, filePath).run()
        }
    }

    /** Saves the playback position of the current video. */
    fun saveSession() {
        val media = currentMedia() ?: return
        val position = player.currentPosition
        // player.duration is negative while unknown, and the stored duration is used instead.
        val durationMs = player.duration.takeIf { it > 0L } ?: duration.longValue
        // Uses the monotonic clock, so wall-clock changes do not affect it.
        positionSyncedAt = SystemClock.elapsedRealtime()
        // NonCancellable: onCleared saves after viewModelScope is cancelled.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) { SavePlaybackPositionJob(this@PlayerViewModel, media, position, durationMs).run() }
    }

    /** Saves the current video's subtitle choices, offset and speed. */
    fun updateSubtitleSession() {
        val media = currentMedia() ?: return
        // The lasting URI is stored rather than the one used for playback.
        val uriString = media.lastingUri.toString()
        val durationMs = player.duration.takeIf { it > 0L } ?: duration.longValue
        val position = player.currentPosition
        val now = System.currentTimeMillis()
        val primaryId = currentPrimarySubtitle()?.id
        val primaryUri = (currentPrimarySubtitle()?.source as? ExternalTrack)?.uri
        val secondaryId = currentSecondarySubtitle()?.id
        val secondaryUri = (currentSecondarySubtitle()?.source as? ExternalTrack)?.uri
        val entry = WatchEntry(
            media.fileName, uriString, media.path, media.title, durationMs, position, now,
            primaryId, primaryUri, secondaryId, secondaryUri, subtitleOffsetMs.longValue, playbackSpeed.floatValue,
        )
        viewModelScope.launch(Dispatchers.IO) { db.save(entry) }
    }

    /** Records the open in the watch history: the saved entry (or a new one) with this video's
     *  uri, path, title and time, so the video is listed before its first position save. */
    fun markOpened(media: MediaInfo, saved: WatchEntry?) {
        val now = System.currentTimeMillis()
        db.save(saved?.copy(uri = media.lastingUri.toString(), path = media.path, title = media.title, updatedAt = now)
            ?: WatchEntry(media.fileName, media.lastingUri.toString(), media.path, media.title, 0L, 0L, now, null, null, null, null, 0L, 1f))
    }

    /** Stops the position loop started by [PlaybackListener]. */
    fun stopPositionUpdates() {
        positionJob?.cancel()
        positionJob = null
    }

    /** Selects the default of the tracks found so far (used when embedded tracks appear). */
    fun autoSelectSubtitle(media: MediaInfo) {
        if (currentMedia()?.fileName != media.fileName) return
        setPrimarySubtitle(pickDefaultSubtitle(null, currentSubtitleTracks()), save = false, restartPlayer = false)
    }

    /** Drops the resume offer and plays from the start. */
    fun startOver() {
        resumedFromMs.value = null
        seekTo(0L, true)
    }

    /** The resume offer is shown for 6 s. */
    suspend fun expireResumeOffer() {
        delay(6000L)
        resumedFromMs.value = null
    }

    /** Waits for the embedded subtitles of [media] to be extracted, starting the extraction if needed. */
    suspend fun awaitEmbeddedSubtitles(media: MediaInfo) {
        // One extraction per video. Concurrent callers await the same Deferred instead of starting
        // another, and openMedia cancels it and clears it to null.
        var job = embeddedLoadJob
        if (job == null) {
            job = viewModelScope.async(Dispatchers.IO) {
                subtitleCache.loadAllEmbedded(media.uri).forEach { (trackId, cues) -> cueCache[trackId] = cues }
            }
            embeddedLoadJob = job
        }
        // A failure is swallowed, and callers then read whatever reached cueCache, possibly
        // nothing; a cancelled caller stops here.
        runCatching { job.await() }.onFailure { currentCoroutineContext().ensureActive() }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    override fun onCleared() {
        // Saving reads player.currentPosition, so it has to run before release.
        saveSession()
        liveCaptioner.stop()
        captionModelJob?.cancel()
        // The listener is removed before release, so it receives no callbacks from the teardown.
        player.removeListener(playerListener)
        player.release()
    }

    companion object {
        /**
         * The id is derived from the URI, so importing the same file twice yields the same track
         * id.
         */
        fun externalTrack(uri: Uri, label: String, language: String?): SubtitleTrack =
            SubtitleTrack("ext:$uri", label, language, ExternalTrack(uri.toString(), label), true)

        fun subtitleKind(track: SubtitleTrack?): String = when (track?.source) {
            null -> "off"
            is ExternalTrack -> "external"
            is EmbeddedTrack -> "embedded"
        }

        /** Saved track first, then English (external, then not forced), then any non-Persian
         *  (external first), then any English track even if not text. */
        fun pickDefaultSubtitle(savedId: String?, tracks: List<SubtitleTrack>): SubtitleTrack? {
            val textTracks = tracks.filter { it.isText }
            return textTracks.firstOrNull { it.id == savedId }
                ?: textTracks.firstOrNull { it.isEnglish && it.source is ExternalTrack }
                ?: textTracks.firstOrNull { it.isEnglish && !it.label.contains("forced", ignoreCase = true) }
                ?: textTracks.firstOrNull { !it.isPersian && it.source is ExternalTrack }
                ?: textTracks.firstOrNull { !it.isPersian }
                ?: tracks.firstOrNull { it.isEnglish }
        }

        /** The saved secondary track, else a Persian one; none when the primary is off or Persian. */
        fun pickSecondarySubtitle(tracks: List<SubtitleTrack>, primary: SubtitleTrack?, savedId: String?): SubtitleTrack? {
            if (primary != null && !primary.isPersian) {
                // A saved secondary id equal to the primary is ignored.
                val candidates = tracks.filter { it.isText && it.id != primary.id }
                return candidates.firstOrNull { it.id == savedId }
                    ?: candidates.firstOrNull { it.isPersian }
            }
            return null
        }
    }
}
