/*
 * Composes the player from the PlayerHost's view model, which supplies the player, its position,
 * the subtitle offset and both cue lists. The cue shown is the one playing at position minus
 * offset. State remembered here is shared by reference with PlayerGestureHandler and the overlays,
 * and their changes drive recomposition. A word pick goes to a LookupViewModel, whose panel is
 * drawn over everything until its state is Hidden. In picture-in-picture there is no gesture
 * layer, and the compact overlay replaces the full one.
 */
package playback

import app.subtitles.SubtitleTiming
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import account.login.AuthManager
import app.dictionary.Dictionary
import app.dictionary.DictionaryPanelHost
import app.dictionary.LookupMode
import app.dictionary.LookupViewModel
import app.dictionary.Hidden
import app.dictionary.SceneRef
import app.player.PlaybackResetter
import app.player.GestureIndicator
import app.player.CompactOverlay
import app.player.ControlsPanelContent
import app.player.ErrorCard
import app.player.InfoBadge
import app.player.OverlayHideAction
import app.player.PlayerActions
import app.player.PlayerGestureHandler
import app.player.PlayerOverlay
import app.player.PlayerHost
import app.player.SubtitleLook
import app.player.SubtitleSettings
import app.player.TouchTimeUpdater
import com.velnovia.player.player.PlayerActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The player screen: the video surface, the gesture layer over it (not in picture-in-picture), and the
 * overlay of controls, subtitles and feedback; the compact overlay in picture-in-picture.
 */
@Composable
fun PlayerScreenContent(
    args: PlayerHost,
    onOpenSubtitlePicker: () -> Unit,
    onToggleOrientation: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    val vm = args.viewModel
    val context: Context = LocalContext.current
    val activity = context as Activity
    // Only a PlayerActivity host can report picture-in-picture; any other host counts as not in
    // it.
    val inPip = (args as? PlayerActivity)?.inPipMode?.value == true
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val scope = rememberCoroutineScope()
    val settings = remember(vm) { SubtitleSettings(vm.prefs) }
    val look = SubtitleLook(settings, remember { mutableStateOf(FontFamily.Default) }, false, settings.subtitleColor)
    val actions = remember(args, onOpenSubtitlePicker) { PlayerActions(args, onOpenSubtitlePicker) }
    val dictionary = remember { Dictionary() }
    // The dictionary sheet: a pick pauses playback and looks the word (a held line: the sentence) up;
    // closing the sheet resumes through the PlaybackResetter.
    val pickPaused = remember { mutableStateOf(false) }
    // Keyed on the view model, so a new one builds a new LookupViewModel; its PlaybackResetter
    // shares pickPaused with onPick below.
    val lookup = remember(vm) {
        LookupViewModel(context, scope, PlaybackResetter(vm, mutableStateOf(false), mutableStateOf<Any?>(null), pickPaused, args))
    }
    DisposableEffect(lookup) { onDispose { lookup.speaker.shutdown() } }
    val onPick = remember(lookup) {
        { line: String, start: Int, end: Int, _: Offset ->
            val words = line.split('\n', ' ').filter { it.isNotBlank() }
            // With that list, 0..2 is whole, a Sentence with input "we were talking". 1..1 is the
            // Word "were" and 0..1 the Phrase "we were". A one-word line is never whole, because
            // end must exceed 0.
            val whole = start == 0 && end == words.lastIndex && end > 0
            lookup.mode = if (whole) LookupMode.Sentence else if (start == end) LookupMode.Word else LookupMode.Phrase
            lookup.selectionSource = if (whole) "hold" else "tap"
            lookup.inputText = if (whole) line.replace('\n', ' ') else words.subList(start, end + 1).joinToString(" ")
            lookup.contextText = line.replace('\n', ' ')
            // getOrNull turns an index outside the cue list into null, and the scene is then left
            // null.
            val cue = vm.primaryCues.value.let { it.getOrNull(SubtitleTiming.cueIndexAt(vm.positionMs.longValue - vm.subtitleOffsetMs.longValue, it)) }
            val media = vm.currentMedia()
            lookup.scene = if (cue != null && media != null) SceneRef(cue.startMs, cue.endMs, media.key, media.title) else null
            // Must come before pause(), which would make isPlaying false: it records whether
            // playback was running, for the resetter that shares this state.
            pickPaused.value = vm.player.isPlaying
            vm.player.pause()
            lookup.lookupInput()
        }
    }
    // Collected here so a change to the saved words recomposes the overlay, which gets them only
    // when markSavedWords is on.
    val boxWords = AuthManager.boxWords.collectAsState().value

    // Shared with the gesture handler and overlays, which read and set them; they last across
    // recompositions.
    val locked = remember { mutableStateOf(false) }
    val zoom = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val settingsOpen = remember { mutableStateOf(false) }
    val indicator = remember { mutableStateOf<GestureIndicator?>(null) }
    val seekFlash = remember { mutableStateOf<Pair<Int, Long>?>(null) }
    val lastTapTime = remember { mutableLongStateOf(0L) }
    val lastTap = remember { mutableStateOf(Pair(0L, 0f)) }
    val pendingToggle = remember { mutableStateOf<Job?>(null) }
    val lineOffset = remember { Animatable(0f) }
    val lineAlpha = remember { Animatable(1f) }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // The view is made once with its own controller off; update reruns when zoom changes,
        // switching between cropping to fill and fitting the frame.
        AndroidView(
            factory = { PlayerView(it).apply { player = vm.player; useController = false } },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.resizeMode = if (zoom.value) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
        )

        if (!inPip) {
            val touchSlop = LocalViewConfiguration.current.touchSlop
            val density = LocalDensity.current
            // Rebuilt when size, settings, view model, activity or audio manager change, so a
            // rotation gives a handler with the new width and height.
            val handler = remember(widthPx, heightPx, settings, vm, activity, audioManager) {
                with(density) {
                    PlayerGestureHandler(
                        touchSlop, 36.dp.toPx(), heightPx, settings, vm, widthPx, 56.dp.toPx(), locked, zoom,
                        activity, context, audioManager, scope, lineOffset, lineAlpha, vm.prefs, indicator,
                        controlsVisible, lastTapTime, lastTap, pendingToggle, seekFlash,
                    )
                }
            }
            // pointerInput restarts when the handler changes; awaitEachGesture hands each gesture,
            // from first touch until all pointers lift, to handleGesture.
            Box(Modifier.fillMaxSize().pointerInput(handler) { awaitEachGesture { with(handler) { handleGesture() } } })
        }

        // Built once over lastTapTime, so both overlays report touches into the same state the
        // gesture handler holds.
        val onTouch = remember { TouchTimeUpdater(lastTapTime, 0)::invoke }
        if (inPip) {
            CompactOverlay(vm, actions, controlsVisible.value, indicator.value, seekFlash.value, onTouch, { settingsOpen.value = true })
        } else {
            // The playing lines: the cues at the position (subtitle time = player time - offset), else the text the
            // player renders itself.
            val at = vm.positionMs.longValue - vm.subtitleOffsetMs.longValue
            // With no primary cue at that time, the line falls back to the player's own
            // subtitleText; the secondary line has no fallback and is null.
            val subtitle = vm.primaryCues.value.let { it.getOrNull(SubtitleTiming.cueIndexAt(at, it)) }?.text ?: vm.subtitleText.value
            val secondary = vm.secondaryCues.value.let { it.getOrNull(SubtitleTiming.cueIndexAt(at, it)) }?.text
            PlayerOverlay(
                vm, actions, look, false, controlsVisible.value, locked.value, subtitle, secondary, null,
                if (settings.markSavedWords) boxWords else emptySet(),
                dictionary, 0f, 0f, indicator.value, seekFlash.value, onPick, onTouch, { settingsOpen.value = true },
                { locked.value = !locked.value },
            )
        }

        if (settingsOpen.value) {
            ControlsPanelContent(vm, args, settings, inPip, vm.primaryCues.value.let { it.getOrNull(SubtitleTiming.cueIndexAt(vm.positionMs.longValue - vm.subtitleOffsetMs.longValue, it)) }, settingsOpen)
        }

        // Drawn after the overlay, so the panel lies on top of it.
        if (lookup.uiState.value != Hidden) {
            DictionaryPanelHost(lookup, true, 0f)
        }

        val error = vm.loadError.value
        if (error != null) {
            // A semi-transparent black scrim covers the screen, and the error card's action leaves
            // through the host's back.
            Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                ErrorCard(error, args::back)
            }
        }
        val toast = vm.toastMessage.value
        if (toast != null) {
            InfoBadge(toast.text, Modifier.align(Alignment.TopCenter).padding(top = 72.dp))
            // Cleared after 1800 ms unless a newer toast replaced it.
            LaunchedEffect(toast) {
                delay(1800L)
                if (vm.toastMessage.value == toast) vm.toastMessage.value = null
            }
        }
    }

    // Once when the screen opens: the brightness a swipe saved.
    LaunchedEffect(Unit) {
        val prefs = vm.prefs.prefs
        // The default of -1 marks "nothing saved", so the window keeps its own brightness.
        if (prefs.getFloat("brightness", -1.0f) >= 0.0f) {
            val brightness = prefs.getFloat("brightness", -1.0f)
            // The attributes are assigned back to the window so the new brightness takes effect.
            val attributes = activity.window.attributes
            attributes.screenBrightness = brightness
            activity.window.attributes = attributes
            prefs.edit().putFloat("brightness", brightness).apply()
        }
    }
    // Keyed on the value, so each new indicator cancels the earlier hide run and starts another;
    // the cast only widens the state's type.
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(indicator.value) { OverlayHideAction(0, indicator as MutableState<Any?>).run() }
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(seekFlash.value) { OverlayHideAction(1, seekFlash as MutableState<Any?>).run() }
}
