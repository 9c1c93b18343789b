/*
 * Supplies one value from the player activity on each invoke, picked by variant. Variant 0 returns
 * the current value of viewModelHolder cast to androidx.lifecycle.T_2, variant 1 returns
 * activity.e(), and any other variant returns activity.d().
 */
package app.player;

import com.velnovia.player.player.PlayerActivity;

import kotlin.jvm.functions.Function0;

public final class PlayerSuppliers implements Function0 {
    public final int variant;
    public final PlayerActivity activity;

    public PlayerSuppliers(PlayerActivity playerActivity, int i) {
        this.variant = i;
        this.activity = playerActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return (androidx.lifecycle.T_2) this.activity.viewModelHolder.getValue();
            case 1:
                return this.activity.e();
            default:
                return this.activity.d();
        }
    }
}
