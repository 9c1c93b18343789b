/*
 * Runs one press gesture against a Provider: a refresh is launched at once, then a down and a
 * release are awaited, and every follow-up task goes through launchAfter together with that
 * refresh job. awaitThenRefresh gives the same join-then-refresh order for a single refresh.
 */
package app.login

import app.filepicker.SourceConsumer
import app.media.SubtitleTaskContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import model.Source

class AuthFlowCollector(
    private val scope: CoroutineScope,
    private val onPress: suspend (Provider, l0.a_2) -> Unit,
    private val onAnimationResult: (l0.a_2) -> Unit,
    private val provider: Provider,
) {
    suspend operator fun invoke(pointerScope: y0.H_2) {
        val refreshJob = scope.launch { SuspendCallRunner(provider, 0)(this) }
        val down = awaitDown(pointerScope)
        down.a()
        // Reference identity check: only the shared noPressAction instance skips the press task,
        // while any other lambda, even an empty one, is launched.
        if (onPress !== noPressAction) {
            launchAfter(scope, refreshJob, SubtitleTaskContinuation(onPress, provider, down, null))
        }
        val up = awaitRelease(pointerScope, y0.l_2.Main)
        // A null release takes ReleaseTask mode 0 and skips onAnimationResult, while a real
        // release takes mode 1.
        if (up == null) {
            launchAfter(scope, refreshJob, ReleaseTask(provider, null, 0))
        } else {
            up.a()
            launchAfter(scope, refreshJob, ReleaseTask(provider, null, 1))
            onAnimationResult(l0.a_2(up.c))
        }
    }
}

suspend fun awaitThenRefresh(onCleanup: Job, action: Provider) {
    onCleanup.join()
    action.refresh()
}

suspend fun forwardSource(source: Source, consumer: SourceConsumer) {
    android.support.v4.media.session.b_2.c(source, consumer)
}
