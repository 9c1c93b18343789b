/*
 * Builds a player's box content from a scope, a composer and an integer flag set, and always
 * returns I3.p_2.a. When composerImpl.O allows it, the code first creates an interop view from
 * factory, reset and update lambdas bound to host, then adds a pointer gesture layer unless
 * isCompact is set. Last, it picks CompactControls or FullControls. Each callback object is held
 * in composerImpl: it is created and stored through g0 only when the object returned by L() is the
 * empty marker T.n_2.a or one of its key checks reports a change. The same state holders go both
 * to these callbacks and to the direct reads here.
 */
package app.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendPointerInputElement
import app.compose.lambdas.BoundLambda
import app.compose.lambdas.ClickLambda
import app.compose.lambdas.SwitchLambda
import app.compose.lambdas.ZeroLambda
import app.dictionary.LookupViewModel
import app.filepicker.DismissLambda
import app.filepicker.LambdaTask
import app.player.PlayerHost
import app.matroska.Cue
import app.playback.PlayerPrefs

class VolumeBoxContent(
    val density: b1.c_2,
    val host: CaptionViewModel,
    val isCompact: Boolean,
    val uiState: CaptionState,
    val isWide: Boolean,
    val activity: Activity,
    val context: Context,
    val audioManager: AudioManager,
    val navigator: g4.y_2,
    val minWidth: o.c_2<*, *>,
    val maxWidth: o.c_2<*, *>,
    val settings: PlayerPrefs,
    val navController: CaptionEngineKind,
    val label: String,
    val repository: Cue,
    val dispatcher: LookupViewModel,
    val volumeState: T.b0_2<*>,
    val muteState: T.b0_2<*>,
    val progressState: T.b0_2<*>,
    val expandedState: T.b0_2<*>,
    val onClick: T.h0_2,
    val playbackState: T.b0_2<*>,
    val visibleState: T.b0_2<*>,
    val selectedState: T.b0_2<*>,
    val titleState: T.S0_2<*>,
    selectionState: T.b0_2<*>,
    val trackInfoState: T.b0_2<*>,
    val sortState: T.b0_2<*>,
    val filterState: T.a0_2,
    val searchState: T.b0_2<*>,
    val pageState: T.b0_2<*>
) : W3.e_2<Any?, Any?, Any?, Any?> {

    /**
     * The constructor takes selectionState as T.b0_2 but stores it as T.S0_2, so that assignment
     * compiles only while T.b0_2 is a subtype of T.S0_2; the FullControls branch reads its value
     * as a Set.
     */
    val selectionState: T.S0_2<*> = selectionState

    override fun invoke(scope: Any?, composer: Any?, flags: Any?): Any? {
        val boxScope = scope as v.q_2
        val composerImpl = composer as T.t_2
        var changedFlags = flags as Int
        // When neither bit 2 nor bit 4 of the flags is set (mask 6), one of them is added from
        // composerImpl.f(boxScope): 4 when it returns true, 2 otherwise, e.g. flags 0 become 4.
        if ((changedFlags and 6) == 0) {
            changedFlags = changedFlags or if (composerImpl.f(boxScope)) 4 else 2
        }
        // shouldRun is false only when the masked bits equal 0x12: flags 0x12 or 0x16 give false,
        // while 0x14 masks to 0x10 and gives true.
        val shouldRun = (changedFlags and 0x13) != 18
        if (composerImpl.O(changedFlags and 1, shouldRun)) {
            val boxDensity = boxScope.a
            val constraints = boxScope.b
            // When the check on constraints fails, maxHeight becomes positive infinity, and that
            // infinity is what density.A receives to produce gesturePx.
            val maxHeight = if (b1.a_2.d(constraints)) boxDensity.i0(b1.a_2.h(constraints))
            else Float.POSITIVE_INFINITY
            val gesturePx = density.A(maxHeight)
            val frameWidthPx = density.A(boxScope.a())
            val handleModifier = androidx.compose.foundation.layout.c_2.c
            val empty = T.n_2.a

            val hostChanged = composerImpl.h(host)
            var factory = composerImpl.L()
            if (hostChanged || factory === empty) {
                factory = BoundLambda(4, host)
                composerImpl.g0(factory)
            }
            // onReset has no key check, so it is created once and kept even when host changes.
            var onReset = composerImpl.L()
            if (onReset === empty) {
                onReset = ZeroLambda(19)
                composerImpl.g0(onReset)
            }
            // onUpdate is rebuilt only on a host change or an empty slot; volumeState, which it
            // also captures, is not checked.
            val hostChangedForUpdate = composerImpl.h(host)
            var onUpdate = composerImpl.L()
            if (hostChangedForUpdate || onUpdate === empty) {
                onUpdate = ClickLambda(9, host, volumeState)
                composerImpl.g0(onUpdate)
            }
            androidx.compose.ui.viewinterop.a_2.b(
                factory as W3.b_2<*, *>,
                handleModifier,
                onReset as W3.b_2<*, *>,
                onUpdate as W3.b_2<*, *>,
                composerImpl,
                3120
            )

            // The gesture layer is only installed outside compact mode
            if (!isCompact) {
                // Each branch of this if/else calls W with its own constant, and both reach the
                // single p(false) below, so a new branch must keep that pairing.
                composerImpl.W(1612097734)
                // These keys go to SuspendPointerInputElement, which restarts the gesture handler
                // when any of them differs. The mute flag, channel value and isWide therefore
                // restart gesture handling, while the inputs checked below only replace the
                // handler object.
                val keys = arrayOf<Any?>(
                    PlayerHost.readFlag(muteState),
                    uiState.channelState.value,
                    isWide
                )
                // Non-short-circuit `or` makes every c/h call run even after an earlier one
                // returns true; rewriting with `||` would skip the later checks.
                val keysChanged = composerImpl.c(frameWidthPx) or
                    composerImpl.h(uiState) or
                    composerImpl.h(host) or
                    composerImpl.c(gesturePx) or
                    composerImpl.h(activity) or
                    composerImpl.h(context) or
                    composerImpl.h(audioManager) or
                    composerImpl.h(navigator) or
                    composerImpl.h(minWidth) or
                    composerImpl.h(maxWidth) or
                    composerImpl.h(settings)
                var block = composerImpl.L()
                if (keysChanged || block === empty) {
                    // progressState, expandedState, onClick, playbackState, visibleState and
                    // selectedState are captured but take no part in keysChanged, so a new
                    // instance of any of them alone leaves the old handler in place.
                    block = PointerGestureHandler(
                        frameWidthPx,
                        uiState,
                        host,
                        gesturePx,
                        muteState,
                        volumeState,
                        activity,
                        context,
                        audioManager,
                        navigator,
                        minWidth,
                        maxWidth,
                        settings,
                        progressState,
                        expandedState,
                        onClick,
                        playbackState,
                        visibleState,
                        selectedState
                    )
                    composerImpl.g0(block)
                }
                val pointerDefault = y0.E_2.a
                val element = SuspendPointerInputElement(null, null, keys, block as PointerInputEventHandler)
                // The pointer element is combined with handleModifier and passed to v.l_2.a, so
                // the gesture layer is only added outside compact mode.
                v.l_2.a(V2.b_2.d(handleModifier, element), composerImpl, 0)
            } else {
                composerImpl.W(1598047759)
            }
            composerImpl.p(false)

            // CompactControls appears only when the box is neither wide nor compact. Any wide or
            // compact box gets FullControls: isWide=false with isCompact=true takes the else
            // branch.
            if (!isWide && !isCompact) {
                composerImpl.W(1618404188)
                // The cast to Boolean throws if expandedState holds null; status and selection may
                // be null.
                val expanded = expandedState.value as Boolean
                val status = progressState.value as OverlayStatus?
                val selection = selectedState.value as I3.h_2<*, *>?
                var onDismiss = composerImpl.L()
                // onDismiss and onTogglePage have no keys, so they keep the onClick and pageState
                // from their first creation.
                if (onDismiss === empty) {
                    onDismiss = LambdaAdapter(onClick, 1)
                    composerImpl.g0(onDismiss)
                }
                var onTogglePage = composerImpl.L()
                if (onTogglePage === empty) {
                    onTogglePage = SwitchLambda(pageState, 8)
                    composerImpl.g0(onTogglePage)
                }
                PlayerOverlay.CompactControls(
                    host,
                    navController,
                    expanded,
                    status,
                    selection,
                    onDismiss as () -> Unit,
                    onTogglePage as () -> Unit,
                    composerImpl,
                    1769480
                )
                composerImpl.p(false)
            } else {
                composerImpl.W(1617437236)
                // In the FullControls branch showOverlay is false whenever isCompact is true, even
                // if expandedState holds true.
                val showOverlay = (expandedState.value as Boolean) && !isCompact
                val muted = PlayerHost.readFlag(muteState)
                val title = titleState.value as String?
                val selectedTracks = selectionState.value as Set<*>?
                val trackInfo = trackInfoState.value as b4.d_2?
                val minValue = (minWidth.d() as Number).toFloat()
                val maxValue = (maxWidth.d() as Number).toFloat()
                val status = progressState.value as OverlayStatus?
                val selection = selectedState.value as I3.h_2<*, *>?
                val sourcesChanged = composerImpl.h(host) or
                    composerImpl.f(repository) or
                    composerImpl.h(dispatcher)
                var onAction = composerImpl.L()
                if (sourcesChanged || onAction === empty) {
                    onAction = OverlayActionLambda(
                        host,
                        repository,
                        dispatcher,
                        sortState,
                        trackInfoState,
                        expandedState,
                        filterState,
                        searchState,
                        0
                    )
                    composerImpl.g0(onAction)
                }
                // onClose wraps the same onClick as onDismiss, with selector 0 where onDismiss
                // uses 1.
                var onClose = composerImpl.L()
                if (onClose === empty) {
                    onClose = LambdaAdapter(onClick, 0)
                    composerImpl.g0(onClose)
                }
                var onPageToggle = composerImpl.L()
                if (onPageToggle === empty) {
                    onPageToggle = DismissLambda(pageState, expandedState, 1)
                    composerImpl.g0(onPageToggle)
                }
                // onMuteToggle is created once and keeps its first muteState, expandedState and
                // onClick.
                var onMuteToggle = composerImpl.L()
                if (onMuteToggle === empty) {
                    onMuteToggle = LambdaTask(muteState, expandedState, onClick)
                    composerImpl.g0(onMuteToggle)
                }
                PlayerOverlay.FullControls(
                    host,
                    navController,
                    uiState,
                    isCompact,
                    showOverlay,
                    muted,
                    label,
                    title,
                    repository,
                    selectedTracks,
                    trackInfo,
                    minValue,
                    maxValue,
                    status,
                    selection,
                    onAction as W3.f_2<*, *, *, *, *>,
                    onClose as () -> Unit,
                    onPageToggle as () -> Unit,
                    onMuteToggle as () -> Unit,
                    composerImpl,
                    8
                )
                composerImpl.p(false)
            }
        } else {
            // When O rejects the flags, no callbacks are created or checked and nothing is
            // emitted; only R is called.
            composerImpl.R()
        }
        return I3.p_2.a
    }
}
