/*
 * Supplies, as a Kotlin Function0, a Handler bound to the main looper when kind is 0, so work
 * posted through it runs on the main thread.
 */
package app.captions;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;

/** Supplies the captions' main-thread handler. */
public final class HandlerProvider implements Function0 {
    /**
     * Picks the body of invoke; only 0 is handled, and any other kind returns null.
     */
    public final int kind;

    public HandlerProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Creates a new Handler on each call, bound to the main looper whatever thread
                // calls it.
                return new Handler(Looper.getMainLooper());
            default:
                return null;
        }
    }
}
