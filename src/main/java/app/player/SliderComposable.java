/*
 * Keeps an icon, a float value, a modifier and flags, and draws them through
 * PlayerOverlay.showIcon each time the composer invokes it.
 */
package app.player;

import I3.Unit;

public final class SliderComposable implements W3.Function2 {
    public final s0.g_2 icon;
    public final float value;
    public final f0.p_2 modifier;
    public final int flags;

    public SliderComposable(s0.g_2 icon, float value, f0.p_2 modifier, int flags) {
        this.icon = icon;
        this.value = value;
        this.modifier = modifier;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object changed) {
        T.Composer composer = (T.Composer) obj;
        ((Integer) changed).intValue();
        // Bit 0 of the stored flags is set before updateChangedFlags, so stored flags 4 become 5.
        int i = T.b_2.updateChangedFlags(this.flags | 1);
        PlayerOverlay.showIcon(this.icon, this.value, this.modifier, composer, i);
        return Unit.INSTANCE;
    }
}
