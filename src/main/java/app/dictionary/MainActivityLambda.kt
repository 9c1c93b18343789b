/*
 * Suspend lambda that runs on kind. Kind 0 animates the target to 0.0F only when enabled. Kind 1
 * works on a selection manager: it returns early on a collapsed selection, and otherwise passes
 * the current value to the handler. When enabled, it then collapses the selection to a cursor.
 */
package app.dictionary

import com.velnovia.player.MainActivity
import loader.ListsLoadTask
import state.UiState

class MainActivityLambda(
	val target: Any,
	val enabled: Boolean,
	val kind: Int
) : suspend (g4.y_2) -> Unit {

	/**
	 * Always picks kind 0, with the animatable as target.
	 */
	constructor(enabled: Boolean, animatable: o.c_2) : this(animatable, enabled, 0)

	override suspend fun invoke(scope: g4.y_2) {
		when (kind) {
			0 -> {
				if (enabled) {
					o.c_2.c(target as o.c_2, 0.0F, o.d_2.n(220, null, 6), null, 12)
				}
			}
			1 -> { val vm = target as M.V_2
			        if (P0.O.c(vm.m().b)) return
			        val handler = vm.h
			        if (handler != null) {
			            (handler as F0.i_2).a(u.b_2.a(Y3.a_2.y(vm.m())))
			        }
			        if (enabled) {
			            // The same position is passed as both ends, so the new selection has no
			            // extent.
			            val cursor = P0.O.e(vm.m().b)
			            val newSelection = M.V_2.e(vm.m().a, P0.F_2.b(cursor, cursor))
			            vm.c.invoke(newSelection)
			            vm.w = P0.O(newSelection.b)
			            vm.p(B.g0_2.None)
			        }
			}
		}
	}
}
