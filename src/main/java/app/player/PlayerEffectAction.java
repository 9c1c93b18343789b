/*
 * Composable lambda that renders ControlsPanel.showTouchOverlay with the stored player, host,
 * enabled flag, gesture indicator, pair and two callbacks, passing a fixed flag constant through
 * updateChangedFlags.
 */
package app.player;

import core.Pair;
import core.UnitValue;
import functions.TwoArgFunction;
import kotlin.jvm.functions.Function0;
import runtime.ComposeContext;
import runtime.ComposerFlags;

public final class PlayerEffectAction implements TwoArgFunction {
    public final boolean enabled;
    public final GestureIndicator lineState;
    public final PlayerViewModel player;
    public final Pair scope;
    public final PlayerHost sessionKey;
    public final Function0 onStart;
    public final Function0 onEnd;

    public PlayerEffectAction(PlayerViewModel player, PlayerHost sessionKey, boolean enabled, GestureIndicator lineState, Pair scope, Function0 playbackState, Function0 onEnded, int mask) {
        this.player = player;
        this.sessionKey = sessionKey;
        this.enabled = enabled;
        this.lineState = lineState;
        this.scope = scope;
        // The playbackState argument is stored as onStart and onEnded as onEnd; both reach the
        // overlay in that order.
        this.onStart = playbackState;
        this.onEnd = onEnded;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ComposeContext composer = (ComposeContext) p1;
        Integer changed = (Integer) p2;
        // Only a null check: a null changed throws NullPointerException and its value is not
        // forwarded.
        changed.getClass();
        int flags = ComposerFlags.updateChangedFlags(1769481);
        ControlsPanel.showTouchOverlay(this.player, this.sessionKey, this.enabled, this.lineState, this.scope, onStart, onEnd, composer, flags);
        UnitValue unit = UnitValue.INSTANCE;
        return unit;
    }
}
