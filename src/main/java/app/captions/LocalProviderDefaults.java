/*
 * Supplies default values for composition locals through invoke, one value per kind, with each
 * instance's kind fixed at construction. Some kinds build a new object on each call, and others
 * return shared static values, Boolean constants, null or the unit value. Kinds 4, 26 and 27 throw
 * because no default may be used. Kind 28 builds a view hook from private InputMethodManager
 * fields by reflection, and kind 0 and any unlisted kind fall to a new SaveableRegistry.
 */
package app.captions;

import app.compose.lambdas.LambdaHolder;
import app.dictionary.VocabScreensKt;
import app.player.SubtitleScreensKt;
import app.ui.NoViewHook;
import app.ui.ReflectiveViewHook;

import T.T0_2;

import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import compose.saveable.SaveableRegistry;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;

public final class LocalProviderDefaults implements Function0 {
    public final int kind;

    public LocalProviderDefaults(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Returned by kinds 7 and 9.
        I3.p_2 unit = I3.p_2.a;
        switch (this.kind) {
            case 1:
                {
                    // Kinds 1, 7, 9, 11, 12, 13, 17, 18 and 20 read a static into a local that is
                    // never returned. The result comes from the return line alone, though the read
                    // makes the JVM initialize that class if it has not been initialized yet.
                    T0_2 colors = LambdaHolder.colors;
                    return null;
                }
            case 2:
                // Kinds 2 and 3 return a fresh object on each call, so callers never share one
                // instance.
                return new b1.j_2(0L);
            case 3:
                return new b1.j_2(0L);
            case 4:
                // Reaching kind 4 or 27 means no provider was set; the call fails instead of
                // returning a default.
                throw new IllegalStateException("CompositionLocal LocalLifecycleOwner not present");
            case 5:
                return T.b_2.t(null);
            case 6:
                return T.b_2.t(Boolean.FALSE);
            case 7:
                {
                    H3.c_2 colors = SubtitleScreensKt.colors;
                    return unit;
                }
            case 8:
                return H3.b_2.a;
            case 9:
                {
                    T0_2 localAppColors = VocabScreensKt.LocalAppColors;
                    return unit;
                }
            case 10:
                return H3.b_2.a;
            case 11:
                {
                    T.C_2 colors = I.g_2.a;
                    return null;
                }
            case 12:
                {
                    n4.e_2 scheme = g4.K_2.a;
                    return n4.d_2.l;
                }
            case 13:
                {
                    T.C_2 colors = M.I_2.a;
                    return null;
                }
            case 14:
                return M.c0_2.b;
            case 15:
                return P0.H_2.d;
            case 16:
                // Kind 16 passes 48 values by position, so their order must match the
                // constructor's parameters.
                return new Q.a_2(S.c_2.z, S.c_2.j, S.c_2.A, S.c_2.k, S.c_2.e, S.c_2.E, S.c_2.n, S.c_2.F, S.c_2.o,
                        S.c_2.R, S.c_2.t, S.c_2.S_3, S.c_2.u, S.c_2.a, S.c_2.g, S.c_2.I, S.c_2.r, S.c_2.Q, S.c_2.s,
                        S.c_2.z, S.c_2.f, S.c_2.d, S.c_2.b, S.c_2.h, S.c_2.c, S.c_2.i, S.c_2.x, S.c_2.y, S.c_2.D,
                        S.c_2.J, S.c_2.P, S.c_2.K, S.c_2.L, S.c_2.M, S.c_2.N, S.c_2.O, S.c_2.B, S.c_2.C, S.c_2.l,
                        S.c_2.m, S.c_2.G, S.c_2.H, S.c_2.p, S.c_2.q, S.c_2.T, S.c_2.U, S.c_2.v, S.c_2.w);
            case 17:
                {
                    T0_2 themeLocals = Q.b_2.a;
                    return Boolean.TRUE;
                }
            case 18:
                {
                    C0.m_2 providerHolder = Q.m_2.a;
                    return Boolean.TRUE;
                }
            case 19:
                return new b1.f_2(48);
            case 20:
                {
                    T0_2 themeFlag = Q.o_2.a;
                    return Boolean.FALSE;
                }
            case 21:
                return Q.r_2.a;
            case 22:
                return new Q.J_2();
            case 23:
                return new Q.O();
            case 24:
                return S.p_2.a;
            case 25:
                return new Q.Y_2();
            case 26:
                // Kind 26 reports the message and then throws, so it never returns.
                T.u_2.d("Unexpected call to default provider");
                throw new I3.d_2();
            case 27:
                throw new IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present");
            case 28:
                // Looks up three private fields by name and opens them; if any one is missing, the
                // NoSuchFieldException branch returns NoViewHook.INSTANCE instead.
                try {
                    Field declaredField = InputMethodManager.class.getDeclaredField("mServedView");
                    declaredField.setAccessible(true);
                    Field declaredField2 = InputMethodManager.class.getDeclaredField("mNextServedView");
                    declaredField2.setAccessible(true);
                    Field declaredField3 = InputMethodManager.class.getDeclaredField("mH");
                    declaredField3.setAccessible(true);
                    return new ReflectiveViewHook(declaredField3, declaredField, declaredField2);
                } catch (NoSuchFieldException unused) {
                    return NoViewHook.INSTANCE;
                }
            default:
                // Kind 0 and any unlisted kind get a new registry over an empty, insertion-ordered
                // map.
                return new SaveableRegistry(new LinkedHashMap());
        }
    }
}
