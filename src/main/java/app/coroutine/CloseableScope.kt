package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A CoroutineScope that cancels the [Job] of its context, if there is one, when closed.
 */
class CloseableScope(override val coroutineContext: CoroutineContext) :
    AutoCloseable, CoroutineScope {

    override fun close() {
        // With no Job in the context, close does nothing; the Job is cancelled without a cause.
        coroutineContext[Job]?.cancel(null)
    }
}
