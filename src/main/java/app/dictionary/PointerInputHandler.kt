/*
 * Pointer input handler whose kind chooses the gesture routine run in the pointer scope. Kinds 0
 * and 5 reuse CoroutineTask, and other kinds build gesture lambdas around the payload. Any kind
 * above 6 wires a drag state to a tracker, a shared value holder and several callbacks.
 */
package app.dictionary

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import state.TrackerCallback

class PointerInputHandler(val kind: Int, val payload: Any) : PointerInputEventHandler {
	override suspend fun y0.x_2.invoke() {
		when (kind) {
			// Kind 0 maps to CoroutineTask kind 0, the state toggle, and kind 5 below maps to its
			// kind 1, the tracker loop.
			0 -> c.t_2.g(this, CoroutineTask(payload as T.b0_2, 0))
			1 -> { val menuTarget = payload as H.e_2
			        // Wraps a bound reference to the payload's tryShowContextMenu as the gesture
			        // callback.
			        c.t_2.g(this, F.b_2(B.O0_2(1, menuTarget, H.e_2::class.java, "tryShowContextMenu", "tryShowContextMenu-k-4lQ0M(J)V", 0, 1), null, 0))
			}
			2 -> c.t_2.g(this, J.a_2(payload as J.b_2, null))
			3 -> (this as y0.I_2).A0(F.b_2(payload as W3.b_2, null, 1))
			4 -> g4.A_2.g(B.A0_2(this, payload as B.G0, null, 0))
			5 -> c.t_2.g(this, CoroutineTask(payload as q.i_2, 1))
			6 -> { val controller = payload as q.x_2
			        val gestureBlock = q.w_2(controller, null)
			        val callback = o4.b_2(3, controller)
			        g4.A_2.g(E3.o_2(this, gestureBlock, null, null, callback, null, 7))
			}
			else -> { val tracker = z0.d_2()
			        val valueRef = kotlin.jvm.internal.v_2()
			        val dragState = payload as app.login.F_2
			        // valueRef is seeded from E0.g_2.w(dragState).c(0L) before valueCallback
			        // shares it with the tracker.
			        valueRef.j = E0.g_2.w(dragState).c(0L)
			        val trackerCallback = TrackerCallback(8, dragState, tracker)
			        val pointerCallback = B.N(tracker, this, dragState, 15)
			        val firstCallback = s.z_2(dragState, 0)
			        val secondCallback = s.z_2(dragState, 1)
			        val valueCallback = B.F_2(dragState, valueRef, tracker, 9)
			        g4.A_2.g(app.login.A_2(this, dragState, trackerCallback, pointerCallback, firstCallback, secondCallback, valueCallback, null))
			}
		}
	}
}
