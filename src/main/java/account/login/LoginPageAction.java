/*
 * Composable lambda that renders AccountDialogs.AccountSection from a captured AccountState and
 * three callbacks, taking the composer from its first invoke argument.
 */
package account.login;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class LoginPageAction implements Function2 {
    public final AccountState state;
    public final Function0 onSuccess;
    public final Function0 onFailure;
    public final Function0 onCancel;
    public final int kind;

    public LoginPageAction(AccountState accountState, Function0 function0, Function0 function02, Function0 function03, int i, int i2) {
        this.kind = i2;
        this.state = accountState;
        this.onSuccess = function0;
        this.onFailure = function02;
        this.onCancel = function03;
    }

    @Override  // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Both branches make the identical call, so every kind value, 0 or otherwise, renders the
        // same section.
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                // The flags come from the fixed value 3073 through T.b_2.B rather than from any
                // captured field, so callers cannot change them. The int in obj2 is unboxed and
                // ignored.
                int iUpdateChangedFlags = T.b_2.B(3073);
                AccountDialogs.AccountSection(this.state, this.onSuccess, this.onFailure, this.onCancel, composer, iUpdateChangedFlags);
                break;
            default:
                Composer composer2 = (Composer) obj;
                ((Number) obj2).intValue();
                int iUpdateChangedFlags2 = T.b_2.B(3073);
                AccountDialogs.AccountSection(this.state, this.onSuccess, this.onFailure, this.onCancel, composer2, iUpdateChangedFlags2);
                break;
        }
        return Unit.INSTANCE;
    }
}
