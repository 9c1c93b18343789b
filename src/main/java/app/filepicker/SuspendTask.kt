/*
 * Runs one of several suspending jobs chosen by an integer kind, casting value and extra to
 * whatever types that branch needs. Kinds 1, 4, 9 and 12 return their own result. Every other
 * branch falls through to return Unit. Some branches wrap their call in runCatching and drop the
 * outcome, so a failure there never reaches the caller. A kind paired with the wrong value or
 * extra types fails with a cast exception when run is called.
 */
package app.filepicker

import account.login.AuthManager
import account.login.Session
import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import com.velnovia.player.App
import com.velnovia.player.player.PlayerActivity
import app.dictionary.DictionaryInstaller
import app.dictionary.FailedState2
import app.dictionary.LexicalState
import app.dictionary.LookupViewModel
import app.dictionary.NoneKind
import app.dictionary.ExplainLoginRequired
import app.dictionary.SentenceAnalysis
import app.dictionary.SentenceState
import app.dictionary.StatusKind
import focus.FocusRequesterHolder
import jobs.JobSlot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.compose.lambdas.PlayerTask
import app.matroska.DocumentFiles
import app.media.UriReadability
import org.json.JSONObject
import app.playback.PlayerPrefs
import app.playback.WatchDatabase
import app.playback.WatchEntry
import app.player.SearchStatus
import app.player.MediaInfo
import app.player.PlayerViewModel
import app.player.SubtitleSearchViewModel
import state.ObservedValue
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

/**
 * The kind is fixed at construction, and the meaning of value and extra depends on it, so one
 * instance always performs the same branch.
 */
internal class SuspendTask(
    private val kind: Int,
    private val value: Any?,
    private val extra: Any?,
) {
    /**
     * Results are returned directly for the player, context, job-slot and session branches; the
     * remaining branches reach the final return Unit.
     */
    public suspend fun run(): Any? {
        when (kind) {
            0 -> {
                val holder = value as FocusRequesterHolder
                // Any exception from perform is captured and discarded.
                runCatching {
                    FocusRequesterHolder.perform(holder)
                }
            }
            1 -> {
                // The unchecked cast succeeds for any function object, so a wrong parameter type
                // only shows up when the operation is invoked.
                val operation = extra as (Context) -> Any?
                val context = value as Context
                return (operation).invoke(context)
            }
            4 -> {
                val viewModel = extra as PlayerViewModel
                val service = viewModel.application
                val uri = value as Uri
                // Looks up the display name through the view model's application object.
                return DocumentFiles.getDisplayName(service, uri)
            }
            5 -> {
                val viewModel = extra as PlayerViewModel
                val watchDatabaseConnection = viewModel.database
                val key = value as WatchEntry
                // Writes the entry through the view model's database connection; nothing is
                // returned.
                watchDatabaseConnection.save(key)
            }
            6 -> {
                val ref = value as ObservedValue<Session?>
                val screenKey = ref.value
                // With no session in the observed value, the whole branch does nothing, and the
                // pending action stays in place.
                if (screenKey != null) {
                    val vm = extra as LookupViewModel
                    val target = vm.currentTarget()
                    if (target != null) {
                        // The pending action is taken and cleared before any UI changes. It is
                        // then run at the end even when no UI state branch matched, but only when
                        // a target exists.
                        val action = vm.pendingAction
                        vm.pendingAction = null

                        val currentUi = vm.getUiState()
                        if (currentUi is LexicalState) {
                            val exportResult = currentUi.ui
                            // The UI state is read again before writing, and the save status is
                            // switched to StatusKind only if the state is still lexical.
                            if (exportResult.save == NoneKind) {
                                val ui = vm.getUiState()
                                if (ui is LexicalState) {
                                    val currentExportResult = ui.ui
                                    vm.setUiState(LexicalState.create(currentExportResult.copy(
                                        save = StatusKind
                                    )))
                                }
                            }
                            val aiBlocked = exportResult.aiBlocked
                            val explain = exportResult.explain
                            // A new lookup is only started when one of the two results is still
                            // ExplainLoginRequired.
                            if (aiBlocked == ExplainLoginRequired || explain == ExplainLoginRequired) {
                                vm.lookupInput()
                            }
                        } else if (currentUi is FailedState2) {
                            // This branch checks the global session in AuthManager, not the
                            // observed value, and restarts the lookup only for a premium session.
                            val premium = AuthManager.sessionStateRef.value as Session?
                            if (premium != null) {
                                if (premium.isPremium) {
                                    vm.lookupInput()
                                }
                            }
                        } else if (currentUi is SentenceState) {
                            val sentenceUi = currentUi.ui
                            val state = sentenceUi.state
                            // askLogin is cleared in either case, but only SentenceAnalysis restarts the
                            // lookup.
                            if (state == SentenceAnalysis || sentenceUi.askLogin) {
                                val ui2 = vm.getUiState()
                                if (ui2 is SentenceState) {
                                    val newUi = ui2.ui.copy(askLogin = false)
                                    vm.setUiState(SentenceState(newUi))
                                }
                                if (state == SentenceAnalysis) {
                                    vm.lookupInput()
                                }
                            }
                        }
                        action?.invoke()
                    }
                }
            }
            // Kind 7 (the saved brightness back on the window) moved to playback.PlayerScreenContent.
            // Kind 8 (reset the online subtitle search for a new media key) moved to SubtitleSearchViewModel.load.
            9 -> {
                val scope = extra as CoroutineScope
                val job = value as JobSlot
                // The old job is removed from the slot, which leaves it empty, and handed to the
                // new task.
                val previous = job.jobRef.getAndSet(null) as Job?
                val ref = job.jobRef
                val started = scope.launch(block = PlayerTask(previous, job, null, 14))
                var cas = false
                // Store the new job only while the slot is still empty
                while (true) {
                    // On a successful swap the loop returns true. If another job filled the slot
                    // first, it returns false. If the swap failed but the slot reads empty again,
                    // it retries.
                    if (ref.compareAndSet(null, started)) {
                        cas = true
                    } else if (ref.get() == null) {
                        continue
                    }
                    return cas
                }
            }
            10 -> {
                val owner = value as LifecycleCoroutineScopeImpl
                val lifecycle = owner.lifecycle
                // Any state from INITIALIZED upward registers the scope as an observer. Only
                // DESTROYED is lower, so a destroyed lifecycle cancels the scope's job instead.
                if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
                    lifecycle.addObserver(owner)
                } else {
                    val scope = extra as CoroutineScope
                    val job = scope.coroutineContext[Job]
                    job?.cancel(null)
                }
            }
            11 -> {
                val app = value as App
                runCatching {
                    // Install failures are swallowed and nothing is returned.
                    DictionaryInstaller.install(app)
                }
            }
            12 -> {
                // The value is sent as the cookie, and the request's response is the result.
                return (extra as AuthManager).sendRequest("GET", "/api/auth/get-session", null, cookie = value as String)
            }
            else -> {
                // Every kind not matched above, such as 2 or 3, ends up here, treating value as a
                // token for a sign-out request whose failure is ignored.
                val token = value as String
                runCatching {
                    AuthManager.sendRequest("POST", "/api/auth/sign-out", JSONObject(), token)
                }
            }
        }
        return Unit
    }
}
