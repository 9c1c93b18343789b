/*
 * Stores the C0.w_2 argument on the owner and, only when shouldUpdate is true, refreshes the
 * handle, the owner's m, n and o values according to its mode, calls p0_2.s, and forwards the
 * layout to the owner's input session. All state lives on the owner, so later readers of h, m, n
 * and o see what this call wrote.
 */
package app.compose.lambdas

import B.V_2
import B.g0_2
import B.p0_2
import B.t0_2

class CursorSelectionHandler(
    private val owner: t0_2,
    private val shouldUpdate: Boolean,
    private val focusState: F0.Z0_2,
    private val handle: M.V_2,
    private val bounds: U0.x_2,
    private val listener: U0.q_2,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {

                val sm = owner
                val captionFlow = sm.o
                // A non-C0.w_2 argument throws ClassCastException here. h is assigned before the
                // shouldUpdate check, so it is written on every call.
                val coordinates = p1 as C0.w_2
                sm.h = coordinates
                    // This runs only when d() is non-null, and also regardless of shouldUpdate.
                    sm.d()?.let {
                        it.b = coordinates

                    }
                    if (shouldUpdate) {
                    val sCaret = handle
                    // In Selection mode m, n and o are rewritten. In Cursor mode only o is. Any
                    // other mode leaves all three unchanged.
                    if (sm.a() == g0_2.Selection) {
                        // q() runs only when both flags are true. For example, if l is true but
                        // focusState's flag is false, n() runs instead.
                        if ((sm.l.value as Boolean) && ((focusState as F0.H0).a.value as Boolean)) {
                            sCaret.q()
                        } else {
                            sCaret.n()
                        }
                        // This runs after q() or n(), so both D calls read the handle's updated
                        // state. true produces m, and false produces n.
                        sm.m.value = Y3.a_2.D(sCaret, true)
                        sm.n.value = Y3.a_2.D(sCaret, false)
                        captionFlow.value = P0.O.c(bounds.b)
                    } else {
                        if (sm.a() == g0_2.Cursor) {
                            captionFlow.value = Y3.a_2.D(sCaret, true)
                        }
                    }
                    // This is reached in every mode once shouldUpdate is true, before the input
                    // session is updated.
                    p0_2.s(sm, bounds, listener)
                    // Pass the new layout to the input session only while it is still the active one.
                    sm.d()?.let { entry ->
                        val provider = sm.e
                        if (provider != null && sm.b()) {
                            val view = entry.b
                            if (view != null && view.G()) {
                                val caret = entry.c
                                if (caret != null) {
                                    val tokenProvider = entry.a
                                    val transform = V_2(1, view)
                                    val getIndex = w0.c_2.Q(view)
                                    val capLeft = view.s(caret, false)
                                    if (provider.a.b.get() == provider) {
                                        provider.b.e(bounds, listener, tokenProvider, transform, getIndex, capLeft)
                                    }
                                }
                            }
                        }
                    }
                    }

        // The result is always Unit, whichever branches ran.
        return Unit
    }
}
