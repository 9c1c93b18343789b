package account.login;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.IntCompanionObject;

public final class AuthContinuationC extends ContinuationImpl {
    public final AuthManager owner;
    public Object result;
    public int label;

    public AuthContinuationC(AuthManager authManager, ContinuationImpl continuation) {
        super(continuation);
        this.owner = authManager;
    }

    @Override  // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks resumption for getGoogleAuthUrl.
        this.label |= IntCompanionObject.MIN_VALUE;
        // The value is returned as is, with no Result wrapping, and its exceptions propagate.
        return this.owner.getGoogleAuthUrl(this);
    }
}
