/*
 * Holds the resumable state of AuthManager.signInWithCookie. Each invokeSuspend records the
 * resumed value in result and calls back into the owner with this frame and a null first argument.
 */
package account.login;

import kotlin.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.IntCompanionObject;

public final class AuthContinuationA extends ContinuationImpl {
    public AuthManager manager;
    public int step;
    public final AuthManager owner;
    public Object result;
    public int label;

    public AuthContinuationA(AuthManager authManager, ContinuationImpl continuation) {
        super(continuation);
        this.owner = authManager;
    }

    @Override  // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit of label is set and the rest is left untouched, so OR-ing it again on
        // a later resume changes nothing.
        this.label |= IntCompanionObject.MIN_VALUE;
        Object objSignInWithCookie = this.owner.signInWithCookie(null, this);
        // COROUTINE_SUSPENDED is passed through unchanged. Any other value, including null, is
        // boxed in a new Result.
        return objSignInWithCookie == CoroutineSingletons.COROUTINE_SUSPENDED ? objSignInWithCookie : new Result(objSignInWithCookie);
    }
}
