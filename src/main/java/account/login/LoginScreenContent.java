/*
 * Builds the login screen for a LoginActivity in two nested layers chosen by kind. Kind 0 wraps
 * AppTheme.Content around a composable made from a new kind 1 instance. Any other kind reads the
 * activity's loading flag and error message and passes them, with four cached callbacks, to
 * Components.ConfirmDialog. Each callback is rebuilt only when the composer reports a change for
 * the activity or holds no stored value yet.
 */
package account.login;

import T.V_2;

import androidx.compose.runtime.Composer;

import com.velnovia.player.account.LoginActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import lambdas.BoundMethodReference;

import theme.AppTheme;

public final class LoginScreenContent implements Function2 {
    public final LoginActivity activity;
    public final int kind;

    public LoginScreenContent(LoginActivity loginActivity, int i) {
        this.kind = i;
        this.activity = loginActivity;
    }

    @Override  // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                Composer composer2 = (Composer) obj;
                int changed = (Integer) obj2;
                int iIntValue = LoginActivity.defaultFlag;
                // The low two bits set the check passed to O, and only the pattern 2 gives false.
                // For example, changed 6 (binary 110) gives false, while low bits 0, 1 or 3 give
                // true.
                boolean zIntValue = (changed & 3) != 2;
                T.t_2 composerImpl = (T.t_2) composer2;
                // When O returns false nothing is emitted and R is called instead.
                if (composerImpl.O(changed & 1, zIntValue)) {
                    // 2107110992 is the fixed key given to b0.j_2.d together with the inner kind 1
                    // instance. AppTheme.Content receives false first and 48 as its last argument.
                    AppTheme.Content(false, b0.j_2.d(2107110992, new LoginScreenContent(this.activity, 1), composerImpl), composerImpl, 48);
                } else {
                    composerImpl.R();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer3 = (Composer) obj;
                int changed2 = (Integer) obj2;
                int iIntValue2 = LoginActivity.defaultFlag;
                boolean zIntValue2 = (changed2 & 3) != 2;
                T.t_2 composer = (T.t_2) composer3;
                if (composer.O(changed2 & 1, zIntValue2)) {
                    LoginActivity loginActivity = this.activity;
                    // Both values are read during composition. A null in loading throws
                    // NullPointerException on unboxing, while errorMessage may be null.
                    boolean zBooleanValue = (Boolean) loginActivity.loading.getValue();
                    String str = (String) loginActivity.errorMessage.getValue();
                    boolean zChanged = composer.h(loginActivity);
                    Object objRememberedValue = composer.L();
                    V_2 empty = T.n_2.a;
                    // A fresh reference is created and stored through g0 only when h reports a
                    // change for this activity or L returns the T.n_2.a value. Otherwise the
                    // object L returned is reused. The three callbacks below follow the same
                    // pattern.
                    if (zChanged || objRememberedValue == empty) {
                        BoundMethodReference startViwaLink = new BoundMethodReference(0, loginActivity, LoginActivity.class, "startViwaLink", "startViwaLink()V", 0, 22);
                        composer.g0(startViwaLink);
                        objRememberedValue = startViwaLink;
                    }
                    Function0 lambdaAdapter2 = (Function0) objRememberedValue;
                    boolean zChanged2 = composer.h(loginActivity);
                    Object objRememberedValue2 = composer.L();
                    if (zChanged2 || objRememberedValue2 == empty) {
                        BoundMethodReference startGoogle = new BoundMethodReference(0, loginActivity, LoginActivity.class, "startGoogle", "startGoogle()V", 0, 23);
                        composer.g0(startGoogle);
                        objRememberedValue2 = startGoogle;
                    }
                    Function0 lambdaAdapter3 = (Function0) objRememberedValue2;
                    boolean zChanged3 = composer.h(loginActivity);
                    Object handler = composer.L();
                    if (zChanged3 || handler == empty) {
                        // The descriptor names a boolean and three strings, the same shape
                        // LoginCredentialsAction passes to W3.f_2.c, which matches the cast to
                        // W3.f_2 below.
                        LoginSubmitHandler submitHandler = new LoginSubmitHandler(4, 0, LoginActivity.class, loginActivity, "email", "email(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
                        composer.g0(submitHandler);
                        handler = submitHandler;
                    }
                    W3.f_2 lambdaAdapter4 = (W3.f_2) handler;
                    boolean zChanged4 = composer.h(loginActivity);
                    Object objRememberedValue4 = composer.L();
                    if (zChanged4 || objRememberedValue4 == empty) {
                        BoundMethodReference finish = new BoundMethodReference(0, loginActivity, LoginActivity.class, "finish", "finish()V", 0, 24);
                        composer.g0(finish);
                        objRememberedValue4 = finish;
                    }
                    Function0 lambdaAdapter5 = (Function0) objRememberedValue4;
                    // ConfirmDialog receives the link reference, then the Google reference, then
                    // the email handler, then finish, followed by the composer and a flag value of
                    // 0.
                    Components.ConfirmDialog(zBooleanValue, str, lambdaAdapter2, lambdaAdapter3, lambdaAdapter4, lambdaAdapter5, composer, 0);
                } else {
                    composer.R();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
