// Facade: the obfuscated name of androidx.lifecycle's LifecycleOwner.lifecycleScope.
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

object K_2 {
    @JvmStatic
    fun f(owner: LifecycleOwner): CoroutineScope = owner.lifecycleScope
}
