/*
 * Node that tracks whether it has been placed and computes bounds for a child within its own
 * coordinates. l0 sets y, which A0 requires along with attachment before asking boundsProvider for
 * a rectangle. G bundles the node, child and provider into a C3.d_2 and runs a Y0 block through
 * g4.A_2.g.
 */
package z;

import C0.w_2;

import E0.A_2;
import E0.K_2;
import E0.g_2;
import E0.m0_2;

import E3.Y0;

import f0.o_2;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.login.h_2;

public final class f_2 extends o_2 implements J0.a_2, A_2 {
    public h_2 x;
    public boolean y;

    // Returns null unless the node is attached, placed, and the child coordinates are attached.
    public static final l0.b_2 A0(f_2 node, m0_2 childCoordinates, K_2 boundsProvider) {
        if (node.w_3 && node.y) {
            m0_2 coordinates = g_2.w(node);
            if (!childCoordinates.I0().w_3) {
                childCoordinates = null;
            }
            // boundsProvider runs only after every check passes, and a null from it also yields
            // null. Otherwise that rectangle is combined through i with the value of
            // s(childCoordinates, false).d() on this node's coordinates.
            if (childCoordinates != null) {
                l0.b_2 bounds = (l0.b_2) boundsProvider.invoke();
                if (bounds != null) {
                    return bounds.i(coordinates.s(childCoordinates, false).d());
                }
            }
        }
        return null;
    }

    @Override
    public final Object G(m0_2 childCoordinates, K_2 boundsProvider, ContinuationImpl continuation) {
        C3.d_2 localBounds = new C3.d_2(this, childCoordinates, boundsProvider, 11);
        Object result = g4.A_2.g(new Y0(this, childCoordinates, boundsProvider, localBounds, null), continuation);
        // A suspension marker passes straight back, and every completed run reports Unit, whatever
        // the block returned.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final void l0(w_2 coordinates) {
        // y is never cleared in this class, so after the first call A0 depends only on attachment.
        y = true;
    }

    @Override
    public final boolean n0() {
        return false;
    }

    @Override
    public final void u(long size) {}
}
