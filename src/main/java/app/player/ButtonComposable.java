/*
 * Captures the arguments of an action button so that a composer can draw it again later. Each
 * invoke casts the incoming change value to Integer and otherwise ignores it, then forwards every
 * stored field and the composer to PlayerOverlay.showActionButton.
 */
package app.player;

import I3.Unit;
import kotlin.jvm.functions.Function0;

public final class ButtonComposable implements W3.Function2 {
    public final s0.g_2 icon;
    public final String label;
    public final f0.p_2 modifier;
    public final float width;
    public final float height;
    public final boolean enabled;
    public final boolean selected;
    public final Function0 onClick;
    public final int flags;
    public final int defaults;

    public ButtonComposable(s0.g_2 icon, String label, f0.p_2 modifier, float width, float height, boolean enabled, boolean selected, Function0 onClick, int flags, int defaults) {
        this.icon = icon;
        this.label = label;
        this.modifier = modifier;
        this.width = width;
        this.height = height;
        this.enabled = enabled;
        this.selected = selected;
        this.onClick = onClick;
        this.flags = flags;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object changed) {
        T.Composer composer = (T.Composer) obj;
        ((Integer) changed).getClass();
        // Bit 0 of the stored flags is forced on before updateChangedFlags, so flags 0 become 1
        // and flags 6 become 7. The defaults value passes through unchanged.
        int i = T.b_2.updateChangedFlags(this.flags | 1);
        PlayerOverlay.showActionButton(this.icon, this.label, this.modifier, this.width, this.height, this.enabled, this.selected, this.onClick, composer, i, this.defaults);
        return Unit.INSTANCE;
    }
}
