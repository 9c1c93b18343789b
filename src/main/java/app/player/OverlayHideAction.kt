package app.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class OverlayHideAction(
    // 0 = clears a set state after 900 ms, 1 = clears a set state after 700 ms,
    // 2 = sets the state to true after 300 ms.
    private val tag: Int,
    private val visibleState: MutableState<Any?>,
) {
    // Suspend body shared by the three variants.
    suspend fun run() {
        when (tag) {
            0 -> {
                // Variants 0 and 1 return at once if the state is already null, so no delay is
                // spent.
                if (visibleState.value == null) return
                delay(900L)
                visibleState.value = null
            }
            1 -> {
                if (visibleState.value == null) return
                delay(700L)
                visibleState.value = null
            }
            else -> {
                // Variant 2 sets the state whatever its current value.
                delay(300L)
                visibleState.value = true
            }
        }
    }
}
