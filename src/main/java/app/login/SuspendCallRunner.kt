/*
 * Calls refresh on task as a CoroutineScope block, and AuthFlowCollector launches it with mode 0
 * before awaiting a gesture.
 */
package app.login

import kotlinx.coroutines.CoroutineScope

class SuspendCallRunner(
    val task: Provider,
    private val mode: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> task.refresh()
            else -> task.refresh()
        }
    }
}
