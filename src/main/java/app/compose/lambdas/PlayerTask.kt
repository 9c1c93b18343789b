/*
 * Runs one of many small suspend bodies behind a single function type, chosen by the integer kind
 * fixed at construction. The two slots first and second hold the captured inputs, and each branch
 * casts them back to the types it needs. The invoke argument is the receiver (a scope, a session
 * or an emitted value), and only some kinds read it. Branches handle subtitle loading, timed
 * hiding of controls and toasts, dictionary lookups through the service locator's lookup API,
 * cursor blinking, popup position polling and channel event loops. No state is shared between
 * instances beyond the objects the slots point to.
 */
package app.compose.lambdas

import android.net.Uri
import android.view.View
import android.view.textclassifier.TextClassifier
import analytics.Analytics
import app.di.ServiceLocator
import app.dictionary.ExplanationFailed
import app.dictionary.ExplanationOffline
import app.dictionary.ExplanationQuota
import app.dictionary.ExplanationReady
import app.dictionary.InputRejected
import app.dictionary.LexicalOffline
import app.dictionary.LexicalScreen
import app.dictionary.LookupRequest
import app.dictionary.LookupViewModel
import app.dictionary.LookupWordTask
import app.dictionary.Offline
import app.dictionary.PhraseList
import app.dictionary.PhraseRow
import app.dictionary.QuotaExceeded
import app.dictionary.SaveState
import app.dictionary.SentenceItem
import app.dictionary.SentenceScreen
import app.dictionary.WordDetail
import app.gestures.DragAction
import app.matroska.SubtitleTrack
import app.player.PlayerViewModel
import app.player.PointerGestureLoop
import app.player.ToastMessage
import app.player.ValueCollector
import app.predicates.StatePredicate
import app.tasks.ReadSubtitleTask
import app.tasks.SessionTask
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * One suspend block shared by several launch sites; [kind] picks the body that runs.
 * Bodies that get their receiver at launch time read it from the [invoke] argument.
 */
class PlayerTask : suspend (Any?) -> Any? {
    /**
     * Selects the branch in invoke; a value with no branch of its own, such as 1, falls to the
     * else branch, which hands second to s.v0_2.f on first.
     */
    private val kind: Int
    /**
     * Untyped slot read by cast in each branch, so pairing a kind with slots of the wrong types
     * fails with ClassCastException only when invoke runs, not at construction.
     */
    private val first: Any?
    private val second: Any?

    constructor(classifier: TextClassifier?, block: suspend (TextClassifier) -> Any?) {
        kind = 17
        first = classifier
        second = block
    }

    /**
     * Leaves first null, so it suits kinds whose body reads only second and the receiver, such as
     * 6, 18, 21, 23, 27 and 28.
     */
    constructor(second: Any?, kind: Int) {
        this.kind = kind
        first = null
        this.second = second
    }

    constructor(first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Builds kind 26, keeping the state and the drag action for the coroutineScope call in invoke.
     */
    constructor(state: s.j_2, action: DragAction) {
        kind = 26
        first = state
        second = action
    }

    /**
     * Kinds 6, 18, 21, 22, 23, 27 and 28 read receiver, and the rest ignore it. Most branches
     * return Unit; kinds 8, 13, 14, 15, 17, 18 and 27 return whatever their last call yields.
     */
    override suspend fun invoke(receiver: Any?): Any? {
        return when (kind) {
            0 -> {
                // Runs PointerGestureLoop inside coroutineScope, so invoke stays suspended until
                // the loop and any children it starts have finished.
                val pointerScope = first as y0.x_2
                val handler = PointerHandler(second as M.V_2, 1)
                coroutineScope(PointerGestureLoop(pointerScope, app.login.H0.a, null, null, handler, null, 7))
                Unit
            }
            // Kind 1 (load a picked subtitle file) moved to app/player/SubtitleLoadCoroutine.kt (importSubtitle).
            2 -> {
                val track = second as SubtitleTrack
                val viewModel = first as PlayerViewModel
                // fetchSubtitles suspends, so the selected track can change before it returns; the
                // id check below guards against that.
                val lines = viewModel.fetchSubtitles(track)
                // Only apply the lines if the user has not switched tracks meanwhile.
                if (viewModel.currentTrack()?.id == track.id) {
                    viewModel.subtitleLines.value = lines
                }
                Unit
            }
            // Three cases: if keepVisible is true, visible is forced on and no hide is scheduled;
            // if visible is already false, nothing happens; otherwise visible turns false after
            // 3000 ms. Cancelling during the delay leaves visible true.
            3 -> {
                val visible = second as T.b0_2
                val keepVisible = first as T.b0_2
                if (keepVisible.value as Boolean) {
                    visible.value = true
                    return Unit
                }
                if (!(visible.value as Boolean)) {
                    return Unit
                }
                delay(3000L)
                visible.value = false
                Unit
            }
            4 -> {
                // The toast is compared only after the 1800 ms wait, so a toast shown during the
                // wait replaces message and survives.
                delay(1800L)
                val viewModel = first as PlayerViewModel
                val message = second as ToastMessage
                // Clear the toast only if no newer one replaced it.
                if (viewModel.toast.value == message) {
                    viewModel.showToast(null)
                }
                Unit
            }
            5 -> {
                // After 280 ms the flag is flipped, and the time is recorded only on an off-to-on
                // change. Example: false becomes true and toggledAt.i gets the current millis;
                // true becomes false and toggledAt is left unchanged.
                delay(280L)
                val toggled = first as T.b0_2
                val toggledAt = second as T.h0_2
                val wasOn = toggled.value as Boolean
                toggled.value = !wasOn
                if (!wasOn) {
                    toggledAt.i(System.currentTimeMillis())
                }
                Unit
            }
            6 -> {
                val session = receiver as F0.G0
                val owner = second as F0.W_2
                // The block never resumes the continuation, so this branch stays suspended until
                // cancelled. The setup inside runs at once, and the registered handler runs with
                // session and owner when cancellation arrives.
                suspendCancellableCoroutine<Nothing> { continuation ->
                    val holder = owner.k
                    val target = holder.a
                    target.c()
                    holder.b.set(U0.B_2(holder, target))
                    continuation.invokeOnCancellation(C0.h0_2(4, session, owner))
                }
            }
            7 -> {
                val parent = first as T.z0_2
                val view = second as View
                // The finally runs on success, failure or cancellation. It clears the tag only
                // when F0.i1_2.b(view) equals parent, so a tag tied to another parent is left in
                // place.
                try {
                    j4.v_2.h(parent.t, StatePredicate(2, null, 1))
                } finally {
                    if (F0.i1_2.b(view) == parent) {
                        view.setTag(2131165248, null)
                    }
                }
                Unit
            }
            // Returns the result of collect, which completes only when the flow completes.
            8 -> (first as j4.C_2).collect(ValueCollector(1, second as F0.I0_2))
            9 -> {
                val viewModel = first as LookupViewModel
                // beginRequest and endRequest bracket the call, and endRequest sits in finally so
                // it runs whether the request succeeds, fails into the catch, or is cancelled.
                viewModel.beginRequest()
                try {
                    try {
                        val answer = ServiceLocator.lookupApi()
                            .explainSentence((second as SentenceItem).text, viewModel.language)
                        // The screen is read again after the network call; if it is no longer a
                        // SentenceScreen, the explanation is dropped silently.
                        val screen = viewModel.currentScreen() as? SentenceScreen
                        if (screen != null) {
                            val explanation = ExplanationReady(answer.meaning, answer.grammar, answer.examples)
                            viewModel.setScreen(screen.copy(item = screen.item.copy(explanation = explanation)))
                        }
                    } catch (e: Exception) {
                        // Maps the error to one of three explanation states, and only the quota
                        // case also records an analytics event. The state is written only while a
                        // SentenceScreen is still shown.
                        val explanation = when (viewModel.classifyError(e)) {
                            is Offline -> ExplanationOffline
                            is QuotaExceeded -> {
                                viewModel.track("player_quota_hit")
                                ExplanationQuota
                            }
                            else -> ExplanationFailed
                        }
                        val screen = viewModel.currentScreen() as? SentenceScreen
                        if (screen != null) {
                            viewModel.setScreen(screen.copy(item = screen.item.copy(explanation = explanation)))
                        }
                    }
                } finally {
                    viewModel.endRequest()
                }
                Unit
            }
            10 -> {
                val word = second as String
                val viewModel = first as LookupViewModel
                // The word lookup runs on Dispatchers.IO through LookupWordTask; the saved check
                // and the screen update run back on the caller's context.
                val lookup = withContext(Dispatchers.IO, LookupWordTask(viewModel, word, null, 0))
                val saved = viewModel.findSaved(word) != null
                val screen = viewModel.currentScreen() as? LexicalScreen
                if (screen != null) {
                    val state = screen.state
                    val detail = state.content as? WordDetail
                    // Only WordDetail content gets the new word, lookup and saved flag. Any other
                    // content passes through unchanged, but setScreen is still called with a new
                    // LexicalScreen.
                    val updated = if (detail != null) {
                        state.copy(content = detail.copy(word = word, lookup = lookup, isSaved = saved))
                    } else {
                        state
                    }
                    viewModel.setScreen(LexicalScreen(updated))
                }
                Unit
            }
            11 -> {
                val request = second as LookupRequest
                val text = request.text
                val viewModel = first as LookupViewModel
                viewModel.beginRequest()
                try {
                    try {
                        val result = ServiceLocator.lookupApi().analyzeText(text)
                        // The optional header row goes before the phrase rows. Example: a header
                        // plus 3 phrases gives 4 rows; no header gives 3.
                        val header = viewModel.headerRow(request, result)
                        val rows = if (header != null) listOf(header) else emptyList()
                        val phrases = result.phrases.map { PhraseRow(it, SaveState.Idle, false) }
                        val combined = rows + phrases
                        // Rows whose phrase text is already saved become Saved; the others keep
                        // their state, which is Idle for phrase rows.
                        val marked = combined.map { row ->
                            if (viewModel.findSaved(row.phrase.text) != null) row.copy(state = SaveState.Saved) else row
                        }
                        val screen = viewModel.currentScreen() as? LexicalScreen
                        if (screen != null) {
                            viewModel.setScreen(
                                LexicalScreen(screen.state.copy(content = PhraseList(result.text, marked, false)))
                            )
                        }
                        // The event is recorded on every success, even when no LexicalScreen was
                        // showing to update.
                        viewModel.track(
                            "player_result_shown",
                            "result_source" to "ai",
                            "phrases" to marked.size,
                            "truncated" to request.truncated,
                        )
                    } catch (e: Exception) {
                        // Offline replaces the content only if a LexicalScreen is showing. A quota
                        // error offers a retry with the same request, and the two fallback calls
                        // differ only in the flag, which is true just for InputRejected.
                        when (viewModel.classifyError(e)) {
                            is Offline -> {
                                val screen = viewModel.currentScreen() as? LexicalScreen
                                if (screen != null) {
                                    viewModel.setScreen(LexicalScreen(screen.state.copy(content = LexicalOffline)))
                                }
                            }
                            is QuotaExceeded -> {
                                viewModel.showQuotaDialog(RetryLookup(viewModel, request))
                                viewModel.track("player_quota_hit")
                            }
                            is InputRejected -> viewModel.showFallback(text, true)
                            else -> viewModel.showFallback(text, false)
                        }
                    }
                } finally {
                    viewModel.endRequest()
                }
                Unit
            }
            12 -> {
                val animatable = first as o.c_2
                // onRevealed is called only after o.c_2.c returns, with target 1.0f and the spec
                // built from 180.
                o.c_2.c(animatable, 1.0f, o.d_2.n(180, null, 6), null, 12)
                (second as LookupViewModel).revealListener.onRevealed()
                Unit
            }
            13 -> {
                // If i() returns null, the branch ends with Unit and nothing is collected.
                T.b_2.r(coroutineContext).u(T.X_2(o.g0_2(6), 0))
                val flow = (first as K.b_2).i() ?: return Unit
                flow.collect(ValueCollector(2, second as K.j_2))
            }
            14 -> {
                val cursor = second as K.f_2
                // The previous job is cancelled and joined first, so two blinkers never write
                // cursor.c at the same time.
                val previous = first as Job?
                if (previous != null) {
                    previous.cancelAndJoin()
                }
                try {
                    cursor.c.i(1.0f)
                    // When cursor.a is false, the value stays at 1.0f until cancellation;
                    // otherwise it cycles every 1000 ms. Either way the finally sets 0.0f, so a
                    // stopped cursor ends hidden.
                    if (!cursor.a) {
                        awaitCancellation()
                    }
                    // Blink: toggle between visible and hidden every 500 ms.
                    while (true) {
                        delay(500L)
                        cursor.c.i(0.0f)
                        delay(500L)
                        cursor.c.i(1.0f)
                    }
                } finally {
                    cursor.c.i(0.0f)
                }
            }
            // Returns whatever F0.N0_2.a returns for the two slots.
            15 -> F0.N0_2.a(first as K.k, second as SessionTask)
            16 -> {
                val sheet = first as L0.d_2
                // The steps run in order: anchor update, flag set to false, then the Runnable, so
                // the Runnable sees both earlier changes.
                val anchor = sheet.f
                anchor.b(0.0f - anchor.b)
                (sheet.c.k as T.j0_2).value = false
                (second as Runnable).run()
                Unit
            }
            17 -> {
                // A null classifier short-circuits to null; otherwise the branch returns the
                // block's result.
                val classifier = first as TextClassifier?
                if (classifier != null) {
                    @Suppress("UNCHECKED_CAST")
                    (second as suspend (TextClassifier) -> Any?)(classifier)
                } else {
                    null
                }
            }
            18 -> {
                // Suspends for as long as source.x.a keeps emitting, and each value goes to a
                // ScopedCollector that holds both source and scope.
                val scope = receiver as CoroutineScope
                val source = second as P.a_2
                source.x.a.collect(ScopedCollector(2, source, scope))
            }
            19 -> {
                // Same call as kind 12 but with target 0.0f and a spec supplied in second.
                val animatable = (first as P.h_2).c as o.c_2
                o.c_2.c(animatable, 0.0f, second as o.i_2, null, 12)
                Unit
            }
            20 -> {
                @Suppress("UNCHECKED_CAST")
                (first as Flow<Any?>).collect(T.Q0_2(second as T.q0_2, 1))
                Unit
            }
            21 -> {
                @Suppress("UNCHECKED_CAST")
                (second as suspend (CoroutineScope) -> Any?)(receiver as CoroutineScope)
                Unit
            }
            22 -> {
                val scope = receiver as CoroutineScope
                val popup = second as f1.u_2
                // Polls until the receiving scope is cancelled, waiting on
                // T.b_2.r(...).u(f1.c_2.l) once per pass before measuring.
                while (scope.isActive) {
                    // A context element under this key is not supported here.
                    if (coroutineContext[F0.F0_2.j] != null) {
                        throw ClassCastException()
                    }
                    T.b_2.r(coroutineContext).u(f1.c_2.l)
                    val location = popup.J
                    // getLocationOnScreen overwrites popup.J in place, so the old coordinates must
                    // be copied out first. Example: J holds 100, 200 and the view moves to 100,
                    // 240; oldY 200 differs, so popup.l() runs.
                    val oldX = location[0]
                    val oldY = location[1]
                    popup.u.getLocationOnScreen(location)
                    if (oldX != location[0] || oldY != location[1]) {
                        popup.l()
                    }
                }
                Unit
            }
            23 -> {
                @Suppress("UNCHECKED_CAST")
                (second as FlowCollector<Any?>).emit(receiver)
                Unit
            }
            24 -> {
                (first as t.k).a(second as t.h_2)
                Unit
            }
            25 -> {
                (first as t.k).a(second as t.i_2)
                Unit
            }
            26 -> {
                val state = first as s.j_2
                coroutineScope(q.X_2(q.U_2.UserInput, state.c, second as DragAction, state.b, null))
                Unit
            }
            27 -> {
                // A side job runs IdleTask while this branch waits for one channel item. The
                // finally cancels it whether receive returns or is cancelled, and the received
                // item is returned.
                val job = (receiver as CoroutineScope).launch(block = IdleTask(2, null))
                try {
                    (second as Channel<*>).receive() as app.login.Q_2
                } finally {
                    job.cancel(null)
                }
            }
            28 -> {
                val scope = receiver as CoroutineScope
                val controller = second as P2.b_2
                try {
                    // Handles one event per pass, reading both limits again each time so changes
                    // made between events take effect. The finally clears controller.g once the
                    // loop stops or is cancelled.
                    while (scope.coroutineContext.isActive) {
                        val event = (controller.f as Channel<*>).receive() as app.login.Q_2
                        val firstLimit = (controller.e as b1.c_2).A(app.login.P_2.a)
                        val secondLimit = (controller.e as b1.c_2).A(app.login.P_2.b)
                        P2.b_2.a(controller, controller.b as s.v0_2, event, firstLimit, secondLimit)
                    }
                } finally {
                    controller.g = null
                }
                Unit
            }
            else -> {
                // Catches every kind without a branch of its own, passing second as a suspend
                // block to f on first with UserInput.
                @Suppress("UNCHECKED_CAST")
                (first as s.v0_2).f(q.U_2.UserInput, second as suspend (Any?) -> Any?)
                Unit
            }
        }
    }
}
