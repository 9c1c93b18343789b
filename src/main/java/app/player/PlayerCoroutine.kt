/*
 * Runs one of several suspend routines, chosen by caseIndex, over five untyped slots that the
 * constructors fill. Each secondary constructor places its arguments into the slots and fixes the
 * index, and invoke(scope) then casts the slots back to the types that index expects. The routines
 * include a scale-synced recomposer run, a batch card delete, a channel relay, two
 * exclusive-mutation runners and a pointer-input setup.
 */
package app.player

import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import analytics.Analytics
import app.api.Backend
import app.dictionary.CardBatch
import app.dictionary.DeleteCardCoroutine
import app.dictionary.DictionaryText
import app.dictionary.FoundSubtitle
import app.dictionary.LookupViewModel
import app.playback.WatchEntry
import app.scenes.LatestItemTask
import app.scenes.SceneLookupTask
import com.velnovia.player.player.PlayerActivity
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The meaning of first to fifth depends only on caseIndex, so a slot's cast in invoke must match
 * the constructor that filled it.
 */
class PlayerCoroutine(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val caseIndex: Int,
) {
    constructor(second: Any?, third: Any?, fourth: Any?, fifth: Any?, caseIndex: Int) :
        this(null, second, third, fourth, fifth, caseIndex)

    /**
     * The argument order differs from the slot order: timestamp goes to third, activity to fourth
     * and uri to fifth.
     */
    constructor(fileName: String?, positionMs: Long?, activity: PlayerActivity, uri: Uri, timestamp: Long?) :
        this(fileName, positionMs, timestamp, activity, uri, 0)

    constructor(batch: CardBatch, lookupViewModel: LookupViewModel) :
        this(null, null, null, batch, lookupViewModel, 3)

    constructor(mutex: o.J_2, block: suspend () -> Any?) :
        this(null, null, null, mutex, block, 5)

    constructor(holder: q.Y_2, block: suspend () -> Any?) :
        this(null, null, null, holder, block, 6)

    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return when (caseIndex) {
            // Case 1 (download and load an online subtitle) moved to SubtitleSearchViewModel.download.
            2 -> run {
                val durationScaleRef = first as Ref.ObjectRef<*>
                val recomposer = second as T.z0_2
                val owner = third as LifecycleOwner
                val observer = fourth as F0.f1_2
                val view = fifth as View
                var scaleJob: Job? = null
                try {
                    // A null element skips scale syncing entirely, and scaleJob stays null.
                    val durationScale = durationScaleRef.element as F0.I0_2?
                    scaleJob = if (durationScale != null) {
                        val scaleFlow = F0.i1_2.a(view.context.applicationContext)
                        // Writes the current scale at once, so it applies even before the launched
                        // job runs.
                        durationScale.j.i((scaleFlow.value as Number).toFloat())
                        // Keeps the animation scale in sync with the system setting.
                        scope.launch(
                            block = B.a0_2(scaleFlow, durationScale, null, 8) as suspend CoroutineScope.() -> Unit,
                        )
                    } else {
                        null
                    }
                    // Suspends until the recomposer body finishes, so the finally block runs only
                    // after that, or on cancellation.
                    withContext(
                        recomposer.a,
                        B.P_2(recomposer, T.y0_2(recomposer, null), T.b_2.r(coroutineContext), null, 4)
                            as suspend CoroutineScope.() -> Any?,
                    )
                } finally {
                    // The finally block runs on both normal return and cancellation, so neither
                    // the sync job nor the lifecycle observer outlives this call.
                    scaleJob?.cancel()
                    owner.lifecycle.removeObserver(observer)
                }
                Unit
            }
            3 -> run {
                val batch = fourth as CardBatch
                val lookupViewModel = fifth as LookupViewModel
                for ((word, cardId) in batch.cards) {
                    // The local delete must finish before the word leaves savedWords, and if it
                    // throws, the loop stops and the update below is skipped.
                    withContext(
                        Dispatchers.IO,
                        DeleteCardCoroutine(lookupViewModel, cardId, null, 2) as suspend CoroutineScope.() -> Any?,
                    )
                    val savedWords = Backend.savedWords
                    // Removes the normalized word, and a word that is not present leaves the value
                    // equal.
                    savedWords.value = savedWords.value - DictionaryText.normalize(word)
                    // A failed remote delete is ignored; the card is already gone locally.
                    runCatching { Backend.client().send("DELETE", "/api/v1/me/flashcards/$cardId", null) }
                }
                // Runs once, after every card in the batch has been handled.
                lookupViewModel.update { batch }
                Unit
            }
            4 -> run {
                val channel = second as ReceiveChannel<Any?>
                // The loop ends only when the channel is closed, so invoke stays suspended that
                // long while each launched task runs as a child of scope.
                for (element in channel) {
                    // Skips to the newest queued element, if any.
                    val latest = channel.tryReceive().getOrNull() ?: element
                    scope.launch(
                        block = LatestItemTask(latest, third as o.c_2, fourth as T.b0_2, fifth as T.b0_2, null)
                            as suspend CoroutineScope.() -> Unit,
                    )
                }
                Unit
            }
            5 -> run {
                val mutex = fourth as o.J_2
                // Requires scope to carry a Job, or the non-null assertion throws.
                val mutator = o.I_2(scope.coroutineContext[Job]!!)
                val current = mutex.a
                while (true) {
                    val previous = current.get() as o.I_2?
                    if (previous != null) {
                        val priority = o.H_2.Default
                        if (priority < priority) {
                            throw CancellationException("Current mutation had a higher priority")
                        }
                    }
                    // Retries until this mutator is installed over whatever value was read, so
                    // concurrent callers each win in turn.
                    if (current.compareAndSet(previous, mutator)) {
                        // Only the caller that won the swap cancels the displaced mutator, so each
                        // one is cancelled once.
                        if (previous != null) previous.a.cancel(k4.k("Mutation interrupted", 1))
                        break
                    }
                }
                val lock = mutex.b
                // The lock is taken after the slot is claimed, so a newer caller can cancel this
                // holder while still waiting for the lock.
                lock.lock()
                try {
                    // The block's result becomes the value of both try expressions and so the
                    // return value of invoke.
                    try {
                        (fifth as suspend () -> Any?)()
                    } finally {
                        // Frees the slot only if no newer mutator took it over.
                        val slot = mutex.a
                        while (!slot.compareAndSet(mutator, null) && slot.get() === mutator) {
                        }
                    }
                } finally {
                    lock.unlock()
                }
            }
            6 -> run {
                val holder = fourth as q.Y_2
                // Same precondition as case 5: scope must contain a Job.
                val mutator = q.W_2(q.U_2.Default, scope.coroutineContext[Job]!!)
                q.Y_2.a(holder, mutator)
                val lock = holder.b
                lock.lock()
                try {
                    try {
                        (fifth as suspend () -> Any?)()
                    } finally {
                        val slot = holder.a
                        // Clears the slot only while it still holds this mutator, leaving a newer
                        // occupant in place.
                        while (!slot.compareAndSet(mutator, null) && slot.get() === mutator) {
                        }
                    }
                } finally {
                    lock.unlock()
                }
            }
            else -> run {
                // Handles any index not matched above, wrapping the pointer scope and handing it
                // with the four callbacks and scope to the builder call.
                val pointerScope = first as y0.x_2
                val pressScope = app.login.Z_2(pointerScope)
                c.t_2.g(
                    pointerScope,
                    app.login.E0_2(
                        scope,
                        second as Function3<*, *, *, *>,
                        third as Function1<*, *>,
                        fourth as Function1<*, *>,
                        fifth as Function1<*, *>,
                        pressScope,
                        null,
                    ),
                )
                Unit
            }
        }
    }
}
