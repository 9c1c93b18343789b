/*
 * Uploads, waits 30 s and repeats while the scope is active; cancelling during the delay ends the
 * loop there.
 */
package flow

import analytics.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** The analytics upload loop: sends the queued events at once, then every 30 s. */
class SyncTask : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            Analytics.upload()
            delay(30_000L)
        }
    }
}
