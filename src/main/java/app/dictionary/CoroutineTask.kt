/*
 * Suspend lambda that dispatches on kind. Kind 0 holds a boolean state true between two awaited
 * scope calls. Kind 1 keeps a tracker following the active entries of each later event. Any other
 * kind yields a view and then hands its children to a sequence builder.
 */
package app.dictionary

import android.view.View
import android.view.ViewGroup
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CoroutineTask(val captured: Any, val kind: Int) : suspend (Any) -> Unit {

	override suspend fun invoke(receiver: Any) {
		when (kind) {
			0 -> toggleWhileActive(receiver as y0.H_2, captured as T.b0_2)
			1 -> trackFirst(receiver as y0.H_2, captured as q.i_2)
			else -> visitChildren(receiver as d4.j_2, captured as View)
		}
	}

	/**
	 * The state becomes true only after H0.c returns, and false only after H0.g on Main returns.
	 */
	private suspend fun toggleWhileActive(scope: y0.H_2, mutableState: T.b0_2) {
		app.login.H0.c(scope, 2)
		mutableState.value = true
		app.login.H0.g(scope, y0.l_2.Main)
		mutableState.value = false
	}

	/**
	 * Seeds tracker from the first H0.c result. Each round keeps only entries whose d is true,
	 * follows the one matching tracker.h, and otherwise falls back to J3.n_2.e0 of the kept list.
	 */
	private suspend fun trackFirst(scope: y0.H_2, tracker: q.i_2) {
		val firstNotNull = app.login.H0.c(scope, 2) as y0.s_2
		tracker.h = firstNotNull.a
		tracker.b = firstNotNull.c
		while (true) {
			val value = (v.d0_2.a(scope) as y0.k).a as List<y0.s_2>
			val list = ArrayList<y0.s_2>(value.size)
			for (t in value) {
				if (t.d) {
					list.add(t)
				}
			}
			var closestOrNull: y0.s_2? = null
			for (t in list) {
				if (y0.r_2.d(t.a, tracker.h)) {
					closestOrNull = t
					break
				}
			}
			val last = closestOrNull ?: J3.n_2.e0(list) as y0.s_2?
			if (last != null) {
				tracker.h = last.a
				tracker.b = last.c
			}
			// The loop ends only on a round with no entries whose d is true, after which h is set
			// to -1L.
			if (list.isEmpty()) {
				break
			}
		}
		tracker.h = -1L
	}

	/**
	 * Yields view first. When it is a ViewGroup with at least one child, it passes the child
	 * sequence to the holder with state 2.
	 */
	private suspend fun visitChildren(holder: d4.j_2, view: View) {
		// yields the view itself
		suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
			holder.b(continuation, view)
			COROUTINE_SUSPENDED
		}
		if (view !is ViewGroup) return
		val vg = view
		val childSequence = d4.n_2(J3.b_2(2, vg))
		// An empty child iterator returns without suspending a second time.
		if (!childSequence.k.hasNext()) return
		// hands the child iterator to the sequence builder and suspends until it is drained
		suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
			holder.l = childSequence
			holder.j = 2
			holder.m = continuation
			COROUTINE_SUSPENDED
		}
	}
}
