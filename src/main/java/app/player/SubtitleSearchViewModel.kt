package app.player

import account.login.AuthManager
import analytics.Analytics
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import app.coroutine.CloseableScope
import app.dictionary.ApiException
import app.dictionary.FoundSubtitle
import app.dictionary.HttpException
import app.dictionary.NetworkException
import app.dictionary.QuotaException
import app.media.SubtitleTaskContinuation
import app.subtitles.SubtitleApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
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

    /** Downloads a search result into `downloaded-subtitles/`, loads it and reports `player_subtitle_downloaded`. */
    fun download(subtitle: FoundSubtitle, onShown: () -> Unit) {
        val searchViewModel = this
        // The search starts only when no episode id is set yet, the profile is premium and
        // the query is non-null; otherwise the click does nothing.
        if (searchViewModel.episodeIdFlow.value == null) {
            val session = AuthManager.session.value
            if (session != null && session.isPremium) {
                val titleScope = searchViewModel.searchQuery
                if (titleScope != null) {
                    // The id is set before the launch, so a repeated click sees it as
                    // non-null and returns early.
                    searchViewModel.setEpisodeId(subtitle.fileId)
                    searchViewModel.status = null
                    searchViewModel.repository.launch {
                        val subtitleId = subtitle.fileId
                        val viewModel = searchViewModel
                        try {
                            val link = withContext(Dispatchers.IO) { SubtitleApiClient(context, AuthManager.session.value, null).downloadSubtitle(subtitleId) }
                            val lowered = subtitle.language.lowercase(Locale.ROOT)
                            // A blank language is passed on as null, never as an empty code.
                            val language = if (lowered.isBlank()) null else lowered
                            val file = withContext(Dispatchers.IO) { SubtitleSaver(viewModel, titleScope, link, language, subtitle).save() }
                            val loaded = viewModel.prefs.load(Uri.fromFile(file), file.name)
                            Analytics.track(
                                "player_subtitle_downloaded",
                                mapOf(
                                    "ok" to (loaded != null),
                                    "language" to language,
                                    "exact_match" to subtitle.hashMatch,
                                    "lines" to loaded?.lines,
                                    "persian" to loaded?.persian,
                                ),
                            )
                            if (loaded == null) {
                                // A file that could not be loaded is removed rather than kept as a
                                // downloaded subtitle.
                                file.delete()
                                viewModel.status = AuthState.Failed
                            } else {
                                // The set is replaced rather than mutated, so observers of downloadedIds
                                // receive a new value.
                                viewModel.subtitlesFlow.value = viewModel.subtitlesFlow.value + subtitleId
                                onShown()
                            }
                        } catch (e: Exception) {
                            // Cancellation must propagate instead of being recorded as a download error,
                            // so it is rethrown before setError.
                            if (e is CancellationException) throw e
                            viewModel.status = viewModel.classifyError(e)
                            Analytics.track(
                                "player_subtitle_search_failed",
                                mapOf("step" to "download", "reason" to viewModel.status?.reason),
                            )
                        } finally {
                            // This runs on success, failure and cancellation alike, so the downloading
                            // state is always cleared.
                            viewModel.setEpisodeId(null)
                        }
                    }
                }
            }
        }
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
