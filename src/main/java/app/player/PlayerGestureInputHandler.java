/*
 * Starts gesture detection for the player surface. invoke derives three sizes from the pointer
 * scope and passes them, with every captured field, into a new PlayerGestureHandler that a
 * suspending call runs against that scope. The holders are passed as references, so the handler
 * reads and writes the same state objects this instance was given, not copies. If that call
 * suspends, COROUTINE_SUSPENDED is returned unchanged; otherwise the result is replaced by Unit.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import I3.Unit;
import app.playback.PlayerPrefs;

// Hands the captured gesture state to the pointer-input gesture detector.
public final class PlayerGestureInputHandler implements PointerInputEventHandler {
    public final float yOffsetPxLock;
    public final SubtitleSettings settings;
    public final PlayerViewModel viewModel;
    public final float dePx;
    public final T.b0_2 uiVisible;
    public final T.b0_2 pendingTap1;
    public final Activity activity;
    public final Context context;
    public final AudioManager audioManager;
    public final g4.y_2 scope;
    public final o.c_2 baseVolume;
    public final o.c_2 baseBrightness;
    public final PlayerPrefs controller;
    public final T.b0_2 isMoving;
    public final T.b0_2 volSession;
    public final T.h0_2 brightSession;
    public final T.b0_2 pendingTap2;
    public final T.b0_2 lockState;
    public final T.b0_2 seekBase;

    /**
     * Every argument is stored as given, with no null or range checks, and the handler later
     * receives these exact references.
     */
    public PlayerGestureInputHandler(float yOffsetPxLock, SubtitleSettings settings, PlayerViewModel viewModel, float dePx, T.b0_2 uiVisible, T.b0_2 pendingTap1, Activity activity, Context context, AudioManager audioManager, g4.y_2 scope,
            o.c_2 baseVolume, o.c_2 baseBrightness, PlayerPrefs controller, T.b0_2 isMoving, T.b0_2 volSession, T.h0_2 brightSession, T.b0_2 pendingTap2, T.b0_2 lockState, T.b0_2 seekBase) {
        this.yOffsetPxLock = yOffsetPxLock;
        this.settings = settings;
        this.viewModel = viewModel;
        this.dePx = dePx;
        this.uiVisible = uiVisible;
        this.pendingTap1 = pendingTap1;
        this.activity = activity;
        this.context = context;
        this.audioManager = audioManager;
        this.scope = scope;
        this.baseVolume = baseVolume;
        this.baseBrightness = baseBrightness;
        this.controller = controller;
        this.isMoving = isMoving;
        this.volSession = volSession;
        this.brightSession = brightSession;
        this.pendingTap2 = pendingTap2;
        this.lockState = lockState;
        this.seekBase = seekBase;
    }

    @Override
    public final Object invoke(y0.PointerInputScope pointerScope, N3.Continuation continuation) {
        y0.I_2 node = (y0.I_2) pointerScope;
        // outerSize and innerSize scale the same node.a() factor by 56 and 36, so a factor of 2
        // gives 112 and 72.
        float d = E0.g_2.x(node).I.d();
        float outerSize = node.a() * 56;
        float innerSize = node.a() * 36;
        float yOffsetPxLock = this.yOffsetPxLock;
        SubtitleSettings settings = this.settings;
        PlayerViewModel viewModel = this.viewModel;
        float dePx = this.dePx;
        T.b0_2 uiVisible = this.uiVisible;
        T.b0_2 pendingTap1 = this.pendingTap1;
        Activity activity = this.activity;
        Context context = this.context;
        AudioManager audioManager = this.audioManager;
        g4.y_2 scope = this.scope;
        o.c_2 baseVolume = this.baseVolume;
        o.c_2 baseBrightness = this.baseBrightness;
        PlayerPrefs controller = this.controller;
        T.b0_2 isMoving = this.isMoving;
        T.b0_2 volSession = this.volSession;
        T.h0_2 brightSession = this.brightSession;
        T.b0_2 pendingTap2 = this.pendingTap2;
        T.b0_2 lockState = this.lockState;
        T.b0_2 seekBase = this.seekBase;
        // The handler takes these values in a different order from how they are computed: d,
        // innerSize and yOffsetPxLock come first, and outerSize only after dePx. The final null
        // fills its last parameter, so reordering here would swap sizes without any compile error.
        Object detectGestures = c.t_2.g(pointerScope, new PlayerGestureHandler(d, innerSize, yOffsetPxLock, settings, viewModel, dePx, outerSize, uiVisible, pendingTap1, activity, context, audioManager, scope, baseVolume, baseBrightness, controller, isMoving, volSession, brightSession, pendingTap2, lockState, seekBase, null), continuation);
        return detectGestures == O3.CoroutineSingletons.COROUTINE_SUSPENDED ? detectGestures : Unit.INSTANCE;
    }

}
