/*
 * When enabled, removes one key from the holder's cache store while holding the store's lock;
 * otherwise it does nothing.
 */
package app.focus

import app.cache.CacheStore
import app.compose.lambdas.CacheHolder

class CacheRemoveAction(
    private val enabled: Boolean,
    private val holder: CacheHolder,
    private val key: String,
) : Function0<Unit> {
    override fun invoke() {
        if (!enabled) return
        val store = holder.store as CacheStore
        synchronized(store.lock) {
            store.entries.remove(key)
        }
    }
}
