/*
 * Builds the player activity's content in two levels chosen by variant. Variant 0 wraps a new
 * variant-1 instance in AppTheme.apply with false as its first argument. Any other variant calls
 * Theme_MainKt.render with the activity's view model, the activity itself and the current
 * picture-in-picture value.
 */
package app.player;

import com.velnovia.player.player.PlayerActivity;

import I3.Unit;
import app.theme.AppTheme;
import app.ui.Theme_MainKt;

public final class PlayerContentLambda implements W3.Function2 {
    public final int variant;
    public final PlayerActivity activity;

    public PlayerContentLambda(PlayerActivity playerActivity, int i) {
        this.variant = i;
        this.activity = playerActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int variant = this.variant;
        PlayerActivity playerActivity = this.activity;
        T.Composer composer = (T.Composer) obj;
        int intValue = (Integer) obj2;
        switch (variant) {
            case 0: {
                // The low two bits of the change value decide whether work is needed: 2 yields
                // false, while 0, 1 or 3 yield true. That result and bit 0 go to composerImpl.O,
                // and when it returns false the whole group is skipped.
                boolean changed = (intValue & 3) != 2;
                T.ComposerImpl composerImpl = (T.ComposerImpl) composer;
                if (composerImpl.O(intValue & 1, changed)) {
                    AppTheme.apply(false, b0.j_2.d(-667055880, new PlayerContentLambda(playerActivity, 1), composerImpl), composerImpl, 48);
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                boolean changed = (intValue & 3) != 2;
                T.ComposerImpl composerImpl = (T.ComposerImpl) composer;
                if (composerImpl.O(intValue & 1, changed)) {
                    // inPipMode is read on each run, so every pass renders with its current
                    // Boolean value.
                    Theme_MainKt.render(playerActivity.getViewModel(), playerActivity, (Boolean) playerActivity.inPipMode.getValue(), composerImpl, 8);
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
