/*
 * Function0 that dispatches on kind over an untyped stored value. invoke recomputes its result on
 * every call, so callers wanting one PlayerPrefs must keep it.
 */
package providers;

import app.playback.PlayerPrefs;

import com.velnovia.player.MainActivity;

import kotlin.jvm.functions.Function0;

/** MainActivity's prefs initialiser: kind 1 builds a PlayerPrefs for the MainActivity given as value. */
public final class PrefsProvider implements Function0 {
    public final int kind;
    public final Object value;

    public PrefsProvider(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // Kind 0 returns the stored value as is. Any other kind builds a new PlayerPrefs from the
        // stored MainActivity on every call.
        switch (this.kind) {
            case 0:
                // Kind 0 needs value to be a Rect or null; any other object makes this cast throw.
                return (androidx.compose.ui.geometry.Rect) this.value;
            default:
                return new PlayerPrefs((MainActivity) this.value);
        }
    }
}
