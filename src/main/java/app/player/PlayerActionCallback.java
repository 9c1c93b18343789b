/*
 * Composable lambda that renders a close button for variant 0 or an account dialog for any other
 * variant, each given the stored callback.
 */
package app.player;

import core.UnitValue;
import functions.TwoArgFunction;
import kotlin.jvm.functions.Function0;
import runtime.ComposeContext;
import runtime.ComposerFlags;
import account.login.AccountDialogs;

public final class PlayerActionCallback implements TwoArgFunction {
    public final int variant;
    public final Function0 callback;

    public PlayerActionCallback(Function0 onDismiss, int i, int variant) {
        this.variant = variant;
        this.callback = onDismiss;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        int flags;
        // changed is only checked for null before the switch; each branch passes its own fixed
        // flag constant instead of its value.
        ComposeContext context = (ComposeContext) composer;
        ((Integer) changed).getClass();
        switch (this.variant) {
            case 0:
                flags = ComposerFlags.updateChangedFlags(55);
                SubtitleScreensKt.closeButton(this.callback, context, flags);
                break;
            default:
                flags = ComposerFlags.updateChangedFlags(7);
                AccountDialogs.dialog(this.callback, context, flags);
                break;
        }
        return UnitValue.INSTANCE;
    }
}
