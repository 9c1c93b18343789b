/*
 * Runs a pointer gesture for a caption engine by building a VrmlParser from the injected lambdas,
 * the engine's state and a fresh reference object, then handing it with the client to
 * PointerScopes.runGesture. On cancellation it posts AwaitCall to the engine's event channel, if
 * there is one, before deciding whether to rethrow.
 */
package app.login

import app.compose.lambdas.ContentLoadController
import app.compose.lambdas.RecentItemsLambda
import app.filepicker.ScreenContentLambda
import compat.PointerScopes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class CancellableFetchTask(
    private val client: y0.x_2,
    private val label: CaptionEngineKind,
    private val context: ScreenContentLambda,
    private val controller: ContentLoadController,
    private val isActive: InternalScopeProvider,
    private val onError: InternalScopeProvider,
    private val onRequest: RecentItemsLambda,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val state = label.state
            val ref = kotlin.jvm.internal.v_2()
            PointerScopes.runGesture(
                client,
                VrmlParser(onError, ref, state, context, onRequest, isActive, controller, null),
            )
        } catch (e: CancellationException) {
            // Sent on every cancellation, whether or not the exception is rethrown afterwards.
            label.eventChannel?.r(AwaitCall)
            // The cancellation is swallowed while the calling scope is still active.
            if (!scope.isActive) throw e
        }
    }
}
