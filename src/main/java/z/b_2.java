/*
 * Resumption frame for c_2.a. invokeSuspend keeps the resumed value in n, sets the sign bit of p,
 * and re-enters a on the requester o with a null first argument, returning its value unchanged.
 */
package z;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class b_2 extends ContinuationImpl {
    public l0.b_2 j;
    public Object[] k;
    public int l;
    public int m;
    public Object n;
    public int p;
    public final c_2 o;

    public b_2(c_2 requester, ContinuationImpl completion) {
        super(completion);
        o = requester;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.n = result;
        p |= 0x80000000;
        return o.a(null, this);
    }
}
