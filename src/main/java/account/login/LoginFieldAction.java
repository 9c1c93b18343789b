/*
 * Composable lambda that replays a Components.InfoCard call with arguments captured at
 * construction, taking the composer from its first invoke argument.
 */
package account.login;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LoginFieldAction implements Function2 {
    public final String label;
    public final W3.b_2 value;
    public final String placeholder;
    public final int maxLength;
    public final boolean isSecure;
    public final boolean isEnabled;
    public final int modifierFlags;
    public final int changedFlags;

    public LoginFieldAction(String str, W3.b_2 callback, String str2, int i, boolean z, boolean z2, int i2, int i3) {
        this.label = str;
        this.value = callback;
        this.placeholder = str2;
        this.maxLength = i;
        this.isSecure = z;
        this.isEnabled = z2;
        this.modifierFlags = i2;
        this.changedFlags = i3;
    }

    @Override  // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The second invoke argument is unboxed and discarded, so a non-Number there throws
        // ClassCastException. The flags passed on are modifierFlags with its low bit forced to 1
        // (for example 6 becomes 7), run through T.b_2.B.
        int iUpdateChangedFlags = T.b_2.B(this.modifierFlags | 1);
        // changedFlags is forwarded unchanged as the last argument.
        Components.InfoCard(this.label, this.value, this.placeholder, this.maxLength, this.isSecure, this.isEnabled, composer, iUpdateChangedFlags, this.changedFlags);
        return Unit.INSTANCE;
    }
}
