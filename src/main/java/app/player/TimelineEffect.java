/*
 * Composable lambda that renders ControlsPanel.showSeekIndicator for a stored index, position and
 * modifier, passing a fixed flag of 1 through updateChangedFlags.
 */
package app.player;

import core.UnitValue;
import functions.TwoArgFunction;
import modifier.Modifier;
import runtime.ComposeContext;
import runtime.ComposerFlags;

public final class TimelineEffect implements TwoArgFunction {
    public final int index;
    public final long position;
    public final Modifier text;

    public TimelineEffect(int index, long position, Modifier modifier, int mask) {
        this.index = index;
        this.position = position;
        this.text = modifier;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ComposeContext composer = (ComposeContext) p1;
        Integer changed = (Integer) p2;
        // Only a null check on changed; its value is not forwarded.
        changed.getClass();
        int flags = ComposerFlags.updateChangedFlags(1);
        ControlsPanel.showSeekIndicator(this.index, this.position, this.text, composer, flags);
        UnitValue unit = UnitValue.INSTANCE;
        return unit;
    }
}
