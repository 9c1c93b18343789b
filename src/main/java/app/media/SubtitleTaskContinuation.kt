/*
 * Runs one subtitle search as a suspend function object. The network call runs on the IO
 * dispatcher, then the results and status are written to the view model, and loading is cleared at
 * the end.
 */
package app.media

import account.login.AuthManager
import analytics.Analytics
import app.player.SearchStatus
import app.player.SubtitleSearchViewModel
import app.subtitles.SubtitleApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One online subtitle search for [query] (and the film's hash when known): the results go to the
 * view model's list, Empty when there are none; a failure becomes the status [SubtitleSearchViewModel.classifyError] gives.
 */
class SubtitleTaskContinuation(
    private val query: String,
    private val hash: String?,
    private val vm: SubtitleSearchViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val found = withContext(Dispatchers.IO) {
                SubtitleApiClient(vm.context, AuthManager.session.value, null).searchSubtitles(query, null, null, hash, null)
            }
            vm.resultsFlow.value = found
            // A null status means results are there to show.
            vm.status = if (found.isEmpty()) SearchStatus.Empty else null
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation as cancellation instead of turning it into an error
            // status.
            throw e
        } catch (e: Exception) {
            val status = vm.classifyError(e)
            vm.status = status
            Analytics.capture("player_subtitle_search_failed", mapOf("step" to "search", "reason" to status.reason))
        } finally {
            // Runs on success, failure and cancellation alike, so loading never stays on.
            vm.setLoading(false)
        }
    }
}
