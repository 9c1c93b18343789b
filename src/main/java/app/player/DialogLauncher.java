/*
 * Composable lambda that renders a subtitle UI row by variant: 0 is toggleRow, 1 is optionRow and
 * any other value is iconButton. The first constructor takes its variant from the caller and
 * stores text in value, while the second fixes variant 2 and stores an ImageVector there, so
 * invoke's cast of value relies on that pairing.
 */
package app.player;

import core.UnitValue;
import functions.TwoArgFunction;
import kotlin.jvm.functions.Function0;
import runtime.ComposeContext;
import runtime.ComposerFlags;
import vector.ImageVector;

public final class DialogLauncher implements TwoArgFunction {
    public final int variant;
    public final String title;
    public final Object value;
    public final boolean flag;
    public final Function0 action;
    /**
     * Variants 0 and 1 OR this with 1 before updateChangedFlags; the icon branch passes it
     * unchanged as a separate last argument.
     */
    public final int flags;

    public DialogLauncher(String message, String okText, boolean showCancel, Function0 onDismiss, int i, int variant) {
        this.variant = variant;
        this.title = message;
        this.value = okText;
        this.flag = showCancel;
        this.action = onDismiss;
        this.flags = i;
    }

    public DialogLauncher(ImageVector bookmarks, String str, boolean z, Function0 function0, int i, int i2) {
        super();
        this.variant = 2;
        this.value = bookmarks;
        this.title = str;
        this.flag = z;
        this.action = function0;
        this.flags = i2;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // Each branch first calls getClass on changed, so null throws NullPointerException; the
        // number itself is not used.
        ComposeContext context = (ComposeContext) composer;
        switch (this.variant) {
            case 0:
                ((Integer) changed).getClass();
                // Setting the low bit: stored flags 6 become 7 before updateChangedFlags.
                int rowFlags = ComposerFlags.updateChangedFlags(this.flags | 1);
                SubtitleScreensKt.toggleRow(this.title, ((String) this.value), this.flag, this.action, context, rowFlags);
                return UnitValue.INSTANCE;
            case 1:
                ((Integer) changed).getClass();
                int optionFlags = ComposerFlags.updateChangedFlags(this.flags | 1);
                SubtitleScreensKt.optionRow(this.title, ((String) this.value), this.flag, this.action, context, optionFlags);
                return UnitValue.INSTANCE;
            default:
                ((Integer) changed).getClass();
                int iconFlags = ComposerFlags.updateChangedFlags(49);
                SubtitleUiKt.iconButton(((ImageVector) this.value), this.title, this.flag, this.action, context, iconFlags, this.flags);
                return UnitValue.INSTANCE;
        }
    }
}
