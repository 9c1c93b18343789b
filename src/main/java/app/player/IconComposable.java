/*
 * Holds an icon, a label, a size and a click action, and draws them with the given composer
 * through PlayerOverlay.showTextButton. The constructor's last int is not stored.
 */
package app.player;

import I3.Unit;
import kotlin.jvm.functions.Function0;

public final class IconComposable implements W3.Function2 {
    public final s0.g_2 icon;
    public final String label;
    public final float width;
    public final float height;
    public final Function0 onClick;

    public IconComposable(s0.g_2 icon, String label, float width, float height, Function0 onClick, int i) {
        this.icon = icon;
        this.label = label;
        this.width = width;
        this.height = height;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object obj, Object changed) {
        T.Composer composer = (T.Composer) obj;
        ((Integer) changed).getClass();
        // A fixed constant feeds updateChangedFlags, so neither the incoming change value nor any
        // stored state affects the flags sent on.
        int i = T.b_2.updateChangedFlags(3505);
        PlayerOverlay.showTextButton(this.icon, this.label, this.width, this.height, this.onClick, composer, i);
        return Unit.INSTANCE;
    }
}
