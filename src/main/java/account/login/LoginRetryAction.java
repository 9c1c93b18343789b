/*
 * Composable lambda that re-issues a Components.ActionButton call with the message, two booleans
 * and the click callback captured at construction.
 */
package account.login;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class LoginRetryAction implements Function2 {
    public final String message;
    public final boolean isEnabled;
    public final boolean isVisible;
    public final Function0 onClick;
    public final int modifierFlags;
    public final int changedFlags;

    public LoginRetryAction(String str, boolean z, boolean z2, Function0 function0, int i, int i2) {
        this.message = str;
        this.isEnabled = z;
        this.isVisible = z2;
        this.onClick = function0;
        this.modifierFlags = i;
        this.changedFlags = i2;
    }

    @Override  // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // modifierFlags has its low bit set before T.b_2.B (for example 0 becomes 1), while
        // changedFlags is passed through as is. The second invoke argument is unboxed only to be
        // dropped.
        int iUpdateChangedFlags = T.b_2.B(this.modifierFlags | 1);
        Components.ActionButton(this.message, this.isEnabled, this.isVisible, this.onClick, composer, iUpdateChangedFlags, this.changedFlags);
        return Unit.INSTANCE;
    }
}
