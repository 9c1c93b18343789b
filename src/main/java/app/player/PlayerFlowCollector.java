/*
 * Reacts to each value a flow emits, with variant choosing both the action and what the target is
 * cast to. Variant 0 may change the activity's orientation, variant 1 passes the float on to a
 * member of its target, and any other variant starts stylus handwriting. Every branch returns Unit
 * without suspending.
 */
package app.player;

import android.os.Build;

import com.velnovia.player.player.PlayerActivity;

import I3.Unit;

public final class PlayerFlowCollector implements j4.FlowCollector {
    public final int variant;
    public final Object target;

    public PlayerFlowCollector(int i, Object obj) {
        this.variant = i;
        this.target = obj;
    }

    @Override
    public final Object emit(Object obj, N3.Continuation continuation) {
        switch (this.variant) {
            case 0: {
                float floatValue = ((Number) obj).floatValue();
                PlayerActivity activity = (PlayerActivity) this.target;
                // Orientation is requested only when the activity is not locked and the value is
                // below 0.9. For example, 0.5 requests orientation 7, while 0.95 or a locked
                // activity leaves it unchanged.
                if (!activity.orientationLocked) {
                    if (floatValue < 0.9f) {
                        activity.setRequestedOrientation(7);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                float floatValue = ((Number) obj).floatValue();
                ((F0.I0_2) this.target).j.i(floatValue);
                return Unit.INSTANCE;
            }
            default: {
                K.j_2 handwriting = (K.j_2) this.target;
                // startStylusHandwriting is available only from API level 34, so older devices
                // skip the call and the value is ignored.
                if (Build.VERSION.SDK_INT >= 34) {
                    handwriting.a().startStylusHandwriting(handwriting.b);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
