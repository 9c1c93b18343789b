package app.player

import account.login.AuthManager
import analytics.Analytics
import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.coroutine.CloseableScope
import app.dictionary.ApiException
import app.dictionary.FoundSubtitle
import app.dictionary.HttpException
import app.dictionary.NetworkException
import app.dictionary.QuotaException
import app.media.SubtitleTaskContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class SubtitleSearchViewModel(
    context: Application,
    internal val repository: CloseableScope,
    internal val prefs: SubtitlePreferences,
) {

    val context: Context = context

    internal val queryFlow = mutableStateOf("")

    private val filterFlow = mutableStateOf(SubtitleFilter.Both)

    /** The search results. */
    internal val audioOptionsFlow = mutableStateOf<List<FoundSubtitle>>(emptyList())

    internal val loadingFlow = mutableStateOf(false)

    private val statusFlow = mutableStateOf<AuthState?>(null)

    internal val episodeIdFlow = mutableStateOf<Long?>(null)

    /** File ids of the results already downloaded. */
    internal val subtitlesFlow = mutableStateOf<Set<Long>>(emptySet())

    internal var searchJob: Job? = null

    internal var searchQuery: String? = null

    internal var searchLanguage: String? = null

    var status: AuthState?
        get() = this.statusFlow.value
        set(value) {
            this.statusFlow.value = value
        }

    /**
     * Only premium sessions search; otherwise the status explains why nothing ran.
     */
    fun search() {
        val s = AuthManager.session.value

        if (s?.isPremium == true) {
            // Any running search is cancelled first, and the old status cleared so a previous
            // error is not shown with new results.
            searchJob?.cancel(null)
            loadingFlow.value = true
            status = null
            val text = this.queryFlow.value.trim()
            searchJob = this.repository.launch(
                block = SubtitleTaskContinuation(text, searchLanguage, this),
            )
            return
        }

        val nextStatus = if (s == null) AuthState.SignedOut else AuthState.NotPremium

        // Logged only when the status changes, so repeated taps while blocked add no duplicate
        // events.
        if (this.status != nextStatus) {
            Analytics.capture(
                "player_subtitle_search_failed",
                mapOf(
                    "step" to "search",
                    "reason" to nextStatus.reason,
                ),
            )
        }
        this.status = nextStatus
    }

    /**
     * Checks run in order and the first match wins; HTTP 503 and 404 map to Off, other codes and
     * unknown exceptions to Failed.
     */
    internal fun classifyError(e: Exception): AuthState {
        if (e is ApiException) return AuthState.SignedOut
        if (e is QuotaException) return AuthState.Quota
        if (e is NetworkException || e is IOException) return AuthState.Offline
        if (e is HttpException) return if (e.code == 503 || e.code == 404) AuthState.Off else AuthState.Failed
        return AuthState.Failed
    }

    fun setEpisodeId(value: Long?) {
        this.episodeIdFlow.value = value
    }

    fun setLoading(value: Boolean) {
        this.loadingFlow.value = value
    }

    companion object {
        /**
         * Exactly sixteen lowercase hex characters, anchored at both ends.
         */
        internal val HEX_KEY_REGEX = Regex("^[0-9a-f]{16}$")

        /**
         * Matches e.g. "S01E05" or "s1 e123": one or two season digits, one to three episode
         * digits, as whole words.
         */
        internal val EPISODE_REGEX = Regex("\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b", RegexOption.IGNORE_CASE)
    }
}
