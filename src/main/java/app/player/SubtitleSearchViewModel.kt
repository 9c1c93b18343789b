/*
 * Drives the player's subtitle search panel through Compose state for the query, filter, results,
 * loading flag, status, the id being downloaded and the ids already downloaded. When a different
 * media key arrives, load() resets that state, derives a query from the file name and calls
 * search(). search() checks the signed-in session, cancels any running search and launches a
 * SubtitleTaskContinuation on the scope, passing it this view model. download() fetches a result
 * on the IO dispatcher, stores it with SubtitleSaver, hands the file to the loader and records the
 * outcome in state and analytics. Failures are turned into a SearchStatus by classifyError.
 */
package app.player

import account.login.AuthManager
import analytics.Analytics
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import app.coroutine.CloseableScope
import app.dictionary.FoundSubtitle
import app.dictionary.HttpException
import app.dictionary.NetworkException
import app.dictionary.QuotaException
import app.dictionary.SignedOutException
import app.media.SubtitleTaskContinuation
import app.subtitles.SubtitleApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.regex.Pattern
import account.login.Session
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class SubtitleSearchViewModel(
    context: Application,
    internal val scope: CloseableScope,
    internal val loader: SubtitleLoader,
) {

    /**
     * Kept so SubtitleSaver can reach filesDir; it is the Application, not an activity.
     */
    val context: Context = context

    /**
     * Search text; load() replaces it when the media changes, and search() trims it before use.
     */
    internal val queryFlow = mutableStateOf("")

    /**
     * Only compared in this class: a change made through selectFilter starts a new search.
     */
    internal val filterFlow = mutableStateOf(SubtitleFilter.Both)

    /** The search results. */
    internal val resultsFlow = mutableStateOf<List<FoundSubtitle>>(emptyList())

    /**
     * search() sets it to true, and outside code clears it through setLoading; load() only
     * auto-searches while it is false.
     */
    internal val loadingFlow = mutableStateOf(false)

    /**
     * Private backing state, read and written through status so that Compose observes the changes.
     */
    private val statusFlow = mutableStateOf<SearchStatus?>(null)

    /**
     * Id of the result being downloaded, or null; while it is set, download() ignores further
     * calls.
     */
    internal val downloadingIdFlow = mutableStateOf<Long?>(null)

    /** File ids of the results already downloaded. */
    internal val downloadedIdsFlow = mutableStateOf<Set<Long>>(emptySet())

    /**
     * Kept so that a new search or a change of media can cancel the running one.
     */
    internal var searchJob: Job? = null

    /**
     * Key of the media shown, null until load() gets media; download() does nothing while it is
     * null.
     */
    internal var mediaKey: String? = null

    /**
     * The media key when it matches HEX_KEY_REGEX, otherwise null; it is handed to each search
     * task.
     */
    internal var hashKey: String? = null

    var status: SearchStatus?
        get() = this.statusFlow.value
        set(value) {
            this.statusFlow.value = value
        }

    fun search() {
        val s = AuthManager.session.value

        // Only premium sessions search; otherwise the status becomes SignedOut or NotPremium.
        if (s?.isPremium == true) {
            // Cancelling first leaves only the newest search running.
            searchJob?.cancel(null)
            loadingFlow.value = true
            status = null
            val text = this.queryFlow.value.trim()
            searchJob = this.scope.launch(
                block = SubtitleTaskContinuation(text, hashKey, this),
            )
            return
        }

        val nextStatus = if (s == null) SearchStatus.SignedOut else SearchStatus.NotPremium

        // Analytics fires only when the status changes, so repeated taps while blocked report
        // once.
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

    internal fun classifyError(e: Exception): SearchStatus {
        if (e is SignedOutException) return SearchStatus.SignedOut
        if (e is QuotaException) return SearchStatus.Quota
        if (e is NetworkException || e is IOException) return SearchStatus.Offline
        // HTTP 503 or 404 means the service is off; any other code, like 500, counts as Failed, as
        // does any unlisted exception.
        if (e is HttpException) return if (e.code == 503 || e.code == 404) SearchStatus.Off else SearchStatus.Failed
        return SearchStatus.Failed
    }

    /** The panel's filter chip: a new filter searches again. */
    fun selectFilter(filterData: SubtitleFilter) {
        // Picking the current filter again does nothing, which avoids a duplicate search.
        if (filterData != this.filterFlow.value) {
            this.filterFlow.value = filterData
            this.search()
        }
    }

    fun setDownloadingId(value: Long?) {
        this.downloadingIdFlow.value = value
    }

    fun setLoading(value: Boolean) {
        this.loadingFlow.value = value
    }

    /** Resets the search for a newly opened film (query from its file name, the key as hash when it is one) and searches. */
    fun load(media: MediaInfo?) {
        val mediaInfo = media
        if (mediaInfo != null) {
            val vm = this
            val resultsFlow = vm.resultsFlow
            val key = mediaInfo.key
            // Only a different key resets state, so reopening the same media keeps its query,
            // results and download marks.
            if (vm.mediaKey != key) {
                vm.searchJob?.cancel(null)
                vm.mediaKey = key
                vm.hashKey = if (SubtitleSearchViewModel.HEX_KEY_REGEX.matches(key)) key else null
                // Build a search query from the file name: drop the extension and
                // everything from the first year, resolution or episode tag on
                val fileName = mediaInfo.fileName
                // Example: "Show.Name.S01E02.720p.mkv" loses ".mkv", dots become spaces giving
                // "Show Name S01E02 720p", the first tag starts at index 10, and the query ends up
                // "Show Name S01E02".
                val pattern = Pattern.compile("\\.[A-Za-z0-9]{2,4}$")
                var matcher = pattern.matcher(fileName)
                var replaceAll = matcher.replaceAll("")
                val pattern2 = Pattern.compile("[._]+")
                var matcher2 = pattern2.matcher(replaceAll)
                var string = matcher2.replaceAll(" ")
                // The first year, resolution or episode tag marks where the title ends;
                // "Film.Title.2019.1080p.mkv" cuts at "2019" and yields "Film Title 2019".
                val pattern3 = Regex("\\b(19|20)\\d{2}\\b|\\b(480|720|1080|2160)p\\b|\\bS\\d{1,2}E\\d{1,3}\\b", RegexOption.IGNORE_CASE)
                val find = pattern3.find(string)
                var start = -1
                if (find != null) {
                    val bgroup = find.range
                    start = bgroup.first
                }
                val pattern5 = Regex("\\b(19|20)\\d{2}\\b")
                val year = pattern5.find(string)
                val yearTag = year?.value
                val episodeTag = SubtitleSearchViewModel.EPISODE_REGEX.find(string)?.value
                var substring = string
                // A tag at index 0 leaves the whole string, so a title that starts with a year is
                // not emptied.
                if (start > 0) {
                    substring = string.substring(0, start)
                }
                // Brackets, parentheses, braces and hyphens become spaces, then runs of whitespace
                // shrink to one.
                val pattern6 = Pattern.compile("[\\[\\](){}-]+")
                var matcher6 = pattern6.matcher(substring)
                var replaceAll2 = matcher6.replaceAll(" ")
                val pattern7 = Pattern.compile("\\s+")
                var matcher7 = pattern7.matcher(replaceAll2)
                var replaceAll3 = matcher7.replaceAll(" ")
                var trimmedString = replaceAll3.trim().toString()
                var query: String? = trimmedString
                // An empty title is dropped, so the query is the tag alone, or empty when there is
                // no tag either.
                if (trimmedString.length == 0) {
                    query = null
                }
                // The episode tag wins over the year and is uppercased, so "s01e02" becomes
                // "S01E02".
                val tag = if (episodeTag != null) episodeTag.uppercase(Locale.ROOT) else yearTag
                val list = listOfNotNull(query, tag)
                val finalQuery = list.joinToString(" ")
                vm.queryFlow.value = finalQuery
                // Results, status, download marks and flags from the previous media are cleared so
                // none of them carry over.
                resultsFlow.value = emptyList()
                vm.status = null
                vm.downloadedIdsFlow.value = emptySet()
                vm.setDownloadingId(null)
                vm.setLoading(false)
            }
            // A sign-in or premium block is lifted once the session allows it, so the automatic
            // search below can run.
            if (vm.status == SearchStatus.SignedOut) {
                if (AuthManager.session.value != null) {
                    vm.status = null
                }
            }
            if (vm.status == SearchStatus.NotPremium) {
                val session = AuthManager.session.value as Session?
                if (session != null) {
                    if (session.isPremium) {
                        vm.status = null
                    }
                }
            }
            // Auto-search only when nothing is shown, nothing is loading and no status is set, so
            // repeated load() calls don't replace results or an error.
            if (resultsFlow.value.isEmpty()) {
                if (!vm.loadingFlow.value) {
                    if (vm.status == null) {
                        vm.search()
                    }
                }
            }
        }
    }

    /** Downloads a search result into `downloaded-subtitles/`, loads it and reports `player_subtitle_downloaded`. */
    fun download(subtitle: FoundSubtitle, onShown: () -> Unit) {
        val searchViewModel = this
        // One download at a time, and only with a premium session and a known media key; otherwise
        // the call does nothing and sets no status.
        if (searchViewModel.downloadingIdFlow.value == null) {
            val session = AuthManager.session.value
            if (session != null && session.isPremium) {
                val mediaKey = searchViewModel.mediaKey
                if (mediaKey != null) {
                    // Set before launching so that a second tap is rejected at once.
                    searchViewModel.setDownloadingId(subtitle.fileId)
                    searchViewModel.status = null
                    searchViewModel.scope.launch {
                        val subtitleId = subtitle.fileId
                        try {
                            // A new client is built with the current session for each download.
                            val link = withContext(Dispatchers.IO) { SubtitleApiClient(context, AuthManager.session.value, null).downloadSubtitle(subtitleId) }
                            val lowered = subtitle.language.lowercase(Locale.ROOT)
                            // A blank language becomes null, so SubtitleSaver adds no language
                            // tag.
                            val language = if (lowered.isBlank()) null else lowered
                            val file = withContext(Dispatchers.IO) { SubtitleSaver(searchViewModel, mediaKey, link, language, subtitle).save() }
                            val loaded = searchViewModel.loader.load(Uri.fromFile(file), file.name)
                            Analytics.capture(
                                "player_subtitle_downloaded",
                                mapOf(
                                    "ok" to (loaded != null),
                                    "language" to language,
                                    "exact_match" to subtitle.hashMatch,
                                    "lines" to loaded?.lines,
                                    "persian" to loaded?.persian,
                                ),
                            )
                            // A null load result counts as failure: the saved file is deleted and
                            // the status becomes Failed.
                            if (loaded == null) {
                                file.delete()
                                searchViewModel.status = SearchStatus.Failed
                            } else {
                                // Added to the set only on success, and onShown runs only then.
                                searchViewModel.downloadedIdsFlow.value = searchViewModel.downloadedIdsFlow.value + subtitleId
                                onShown()
                            }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so that it ends the coroutine rather than
                            // being reported as a failed download.
                            if (e is CancellationException) throw e
                            searchViewModel.status = searchViewModel.classifyError(e)
                            Analytics.capture(
                                "player_subtitle_search_failed",
                                mapOf("step" to "download", "reason" to searchViewModel.status?.reason),
                            )
                        } finally {
                            // Runs on success, failure and cancellation, so downloads are never
                            // left blocked.
                            searchViewModel.setDownloadingId(null)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Exactly 16 lowercase hex characters; uppercase or other lengths do not count as a hash.
         */
        internal val HEX_KEY_REGEX = Regex("^[0-9a-f]{16}$")

        /**
         * Allows spaces between the season and episode parts, so "S1E5" and "s01 e012" both match.
         */
        internal val EPISODE_REGEX = Regex("\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b", RegexOption.IGNORE_CASE)
    }
}
