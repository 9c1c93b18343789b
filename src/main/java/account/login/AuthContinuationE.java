/*
 * Holds the resumable state of AuthManager.signUpWithEmail. invokeSuspend records the resumed
 * value and re-enters the owner with three null arguments followed by this frame.
 */
package account.login;

import kotlin.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.IntCompanionObject;

public final class AuthContinuationE extends ContinuationImpl {
    public AuthManager manager;
    public int step;
    public final AuthManager owner;
    public Object result;
    public int label;

    public AuthContinuationE(AuthManager authManager, ContinuationImpl continuation) {
        super(continuation);
        this.owner = authManager;
    }

    @Override  // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the top bit of label is switched on, and the lower bits are kept, so setting it
        // twice has no further effect.
        this.label |= IntCompanionObject.MIN_VALUE;
        Object objSignUpWithEmail = this.owner.signUpWithEmail(null, null, null, this);
        // A suspension marker is handed straight back, and every other return value, null
        // included, is wrapped in a new Result.
        return objSignUpWithEmail == CoroutineSingletons.COROUTINE_SUSPENDED ? objSignUpWithEmail : new Result(objSignUpWithEmail);
    }
}
