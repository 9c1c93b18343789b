/*
 * Draws a stored timestamp in milliseconds through PlayerOverlay.showTimestamp each time the
 * composer invokes it. The constructor's second argument is ignored.
 */
package app.player;

import I3.Unit;

public final class TimeComposable implements W3.Function2 {
    public final long timeMs;

    public TimeComposable(long j, int unused) {
        this.timeMs = j;
    }

    @Override
    public final Object invoke(Object obj, Object changed) {
        T.Composer composer = (T.Composer) obj;
        ((Integer) changed).getClass();
        // The change flags always derive from the constant 1, whatever value the caller passes.
        PlayerOverlay.showTimestamp(this.timeMs, composer, T.b_2.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
