/*
 * Zero-argument callback that snapshots four state holders at the moment it runs and forwards
 * them, in field order, to the submitter's c method, then returns Unit.
 */
package account.login;

import T.b0_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LoginCredentialsAction implements Function0 {
    public final W3.f_2 submitter;
    public final b0_2 emailState;
    public final b0_2 passwordState;
    public final b0_2 nameState;
    public final b0_2 extraState;

    public LoginCredentialsAction(W3.f_2 submitter, b0_2 mutableState, b0_2 mutableState2, b0_2 mutableState3, b0_2 mutableState4) {
        this.submitter = submitter;
        this.emailState = mutableState;
        this.passwordState = mutableState2;
        this.nameState = mutableState3;
        this.extraState = mutableState4;
    }

    @Override  // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // emailState is read as a Boolean and the other three as Strings. A value of another type
        // throws ClassCastException here, and a null in emailState throws NullPointerException on
        // unboxing.
        boolean zBooleanValue = ((Boolean) this.emailState.getValue()).booleanValue();
        String str = (String) this.passwordState.getValue();
        String str2 = (String) this.nameState.getValue();
        String str3 = (String) this.extraState.getValue();
        this.submitter.c(Boolean.valueOf(zBooleanValue), str, str2, str3);
        return Unit.INSTANCE;
    }
}
