/*
 * Node of type o_2 tied to an optional c_2 held in x. q0 calls k and then c on x.a with this node,
 * while s0 calls only k. Both do nothing while x is null.
 */
package z;

import f0.o_2;

public final class d_2 extends o_2 {
    public c_2 x;

    @Override
    public final boolean n0() {
        return false;
    }

    @Override
    public final void q0() {
        c_2 requester = this.x;
        if (requester != null) {
            requester.a.k(this);
        }
        if (requester != null) {
            requester.a.c(this);
        }
        this.x = requester;
    }

    @Override
    public final void s0() {
        c_2 requester = this.x;
        if (requester != null) {
            requester.a.k(this);
        }
    }
}
