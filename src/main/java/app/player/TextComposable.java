/*
 * Replays PlayerOverlay.showMessage with the stored text and action whenever the composer invokes
 * it.
 */
package app.player;

import I3.Unit;
import kotlin.jvm.functions.Function0;

public final class TextComposable implements W3.Function2 {
    public final String text;
    public final Function0 action;
    public final int flags;
    public final int defaults;

    public TextComposable(String str, Function0 function0, int i, int i2) {
        this.text = str;
        this.action = function0;
        this.flags = i;
        this.defaults = i2;
    }

    @Override
    public final Object invoke(Object obj, Object changed) {
        T.Composer composer = (T.Composer) obj;
        ((Integer) changed).getClass();
        // Only the stored flags, with bit 0 forced on, feed updateChangedFlags. defaults goes to
        // showMessage unchanged, and the incoming change value is only cast to Integer.
        int i = T.b_2.updateChangedFlags(this.flags | 1);
        PlayerOverlay.showMessage(this.text, this.action, composer, i, this.defaults);
        return Unit.INSTANCE;
    }
}
