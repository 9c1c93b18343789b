package z;

import app.playback.PlayerPrefs;

import com.velnovia.player.MainActivity;

import kotlin.jvm.functions.Function0;

public final class a_2 implements Function0 {
    public final int j;
    public final Object k;

    public a_2(int kind, Object value) {
        j = kind;
        k = value;
    }

    @Override
    public final Object invoke() {
        // Kind 0 returns the stored value as is. Any other kind builds a new PlayerPrefs from the
        // stored MainActivity on every call.
        switch (this.j) {
            case 0:
                return (androidx.compose.ui.geometry.Rect) this.k;
            default:
                {
                    MainActivity activity = (MainActivity) this.k;
                    return new PlayerPrefs(activity);
                }
        }
    }
}
