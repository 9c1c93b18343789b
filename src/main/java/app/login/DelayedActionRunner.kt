/*
 * Adapts a suspend (Provider, l0.a_2) action into a block taking a CoroutineScope, passing em and
 * an l0.a_2 built from config.c.
 */
package app.login

import kotlinx.coroutines.CoroutineScope

class DelayedActionRunner(
    val action: suspend (Provider, l0.a_2) -> Unit,
    val em: Provider,
    val config: y0.s_2,
    private val mode: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> action(em, l0.a_2(config.c))
            else -> action(em, l0.a_2(config.c))
        }
    }
}
