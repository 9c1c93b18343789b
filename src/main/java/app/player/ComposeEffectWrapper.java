/*
 * Two-argument composable lambda that renders one of two calls by variant: 0 gives
 * SubtitleScreensKt.settingsSheet and 1 gives Components.menuItem. Both constructors store their
 * arguments in the same untyped fields, so invoke casts them back according to variant, and a
 * field holding the other variant's type would throw ClassCastException.
 */
package app.player;

import core.UnitValue;
import functions.ContentFunction;
import functions.TwoArgFunction;
import kotlin.jvm.functions.Function0;
import runtime.ComposeContext;
import runtime.ComposerFlags;
import subtitles.SubtitleOptions;
import account.login.Components;

public final class ComposeEffectWrapper implements TwoArgFunction {
    /**
     * Set to 0 or 1 by whichever constructor ran; invoke treats any non-zero value as the menu
     * item case.
     */
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;
    public final Object fourth;
    public final Function0 callback;

    public ComposeEffectWrapper(PlayerViewModel first, PlayerHost second, SubtitleSettings third, boolean flag, SubtitleOptions fourth, Function0 callback, int i) {
        this.variant = 0;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
        this.fourth = fourth;
        this.callback = callback;
    }

    public ComposeEffectWrapper(boolean flag, String first, Function0 callback, Function0 second, ContentFunction third, Function0 fourth, int mask) {
        this.variant = 1;
        this.flag = flag;
        // Field roles differ for this variant: first holds the label string, second and fourth are
        // callbacks and third is the content.
        this.first = first;
        this.callback = callback;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int flags;
        ComposeContext composer;
        ContentFunction content;
        switch (this.variant) {
            case 0:
                composer = (ComposeContext) p1;
                Integer changed2 = (Integer) p2;
                // getClass throws NullPointerException if changed is null; its value is otherwise
                // unused.
                changed2.getClass();
                // Each branch passes a fixed flag constant through updateChangedFlags instead of
                // the incoming changed value.
                flags = ComposerFlags.updateChangedFlags(196617);
                SubtitleScreensKt.settingsSheet((PlayerViewModel) this.first, (PlayerHost) this.second, (SubtitleSettings) this.third, this.flag, (SubtitleOptions) this.fourth, this.callback, composer, flags);
                return UnitValue.INSTANCE;
            default:
                composer = (ComposeContext) p1;
                Integer changed = (Integer) p2;
                changed.getClass();
                flags = ComposerFlags.updateChangedFlags(1);
                content = (ContentFunction) this.third;
                Components.menuItem(this.flag, (String) this.first, this.callback, (Function0) this.second, content, (Function0) this.fourth, composer, flags);
                return UnitValue.INSTANCE;
        }
    }
}
