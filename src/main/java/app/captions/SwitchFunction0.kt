/*
 * Packs many unrelated no-argument lambdas into one class. kind selects a branch, and target is
 * cast to the type that branch needs, so a kind paired with the wrong target fails with
 * ClassCastException. Each branch does one of three things: it returns a value computed from
 * target, runs side effects and returns Unit or true, or returns the cast target itself. Kind 23
 * drains recorded change sets under a lock, repeating while more are reported. Any kind not
 * listed, including 0, falls through to the last branch.
 */
package app.captions

import B.a1_2
import B.t0_2
import E3.Z0_2
import F0.g0_2
import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteAction
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.ViewParent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Recomposer
import androidx.core.os.bundleOf
import com.velnovia.player.player.PlayerActivity
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import q.b0_2
import q.l0_2
import app.login.Q_2
import app.login.W_2
import app.login.o0_2

class SwitchFunction0(val kind: Int, val target: Any) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // Kinds 1, 20 and 24 return target unchanged, and the cast only checks its type.
        1 -> {
            val modifier = target as P0.g_2
            modifier
        }
        2 -> {
            val window = target as W_2
            val position = a1_2(window, 0f)
            position
        }
        3 -> {
            val scope = target as t0_2
            scope.d()
        }
        4 -> {
            val keyEvent = target as b1.k
            b1.j_2(keyEvent.a())
        }
        5 -> {
            val activity = target as PlayerActivity
            val likeState = activity.viewModel.session.current()
            likeState
        }
        6 -> {
            val viewModel = target as Z0_2
            viewModel.c()
            // Side-effect branches return Unit so that every kind fits the () -> Any? signature.
            Unit
        }
        7 -> {
            val viewModel = target as I.e_2
            val dirty = viewModel.j0()
            dirty
        }
        8 -> {
            val key = target as I.b_2
            key.close()
            Unit
        }
        9 -> {
            val action = target as RemoteAction
            val intent = action.actionIntent
            // From API 34 the intent is sent with an options bundle built by g0_2.f, and a
            // cancelled PendingIntent is only logged. On older releases it is sent bare, and
            // CanceledException reaches the caller.
            if (Build.VERSION.SDK_INT >= 34) {
                try {
                    intent.send(g0_2.f(ActivityOptions.makeBasic()).toBundle())
                } catch (e: PendingIntent.CanceledException) {
                    Log.e("TextClassification", "error sending pendingIntent: $intent error: $e")
                }
            } else {
                intent.send()
            }
            Unit
        }
        10 -> {
            val input = target as H.f_2
            val key = if (input.w_3) w0.c_2.l(input) else E.c_2.b
            key
        }
        11 -> {
            val source = target as K.j_2
            // Looks the service up by its literal name "input_method"; if it returns null, the
            // non-null cast throws.
            val manager = source.b.context.getSystemService("input_method")
            manager as InputMethodManager
        }
        12 -> {
            val change = target as K.o_2
            val connection = BaseInputConnection(change.a, false)
            connection
        }
        13 -> {
            val inputCache = target as L.h_2
            // Clears one field, then calls o, n and m in that order, and reports true. Kind 14
            // does the same for another type, and kind 15 calls only m.
            inputCache.L = null
            E0.g_2.o(inputCache)
            E0.g_2.n(inputCache)
            E0.g_2.m(inputCache)
            true
        }
        14 -> {
            val cache = target as L.k
            cache.H = null
            E0.g_2.o(cache)
            E0.g_2.n(cache)
            E0.g_2.m(cache)
            true
        }
        15 -> {
            val cache = target as P.a_2
            E0.g_2.m(cache)
            Unit
        }
        16 -> {
            val window = target as R.i_2
            val position = b1.r_2.s(R.j_2.d, R.j_2.e, window.a())
            val slot = b1.f_2(position)
            slot
        }
        17 -> {
            val receiver = target as S2.e_2
            val request = S2.b_2(0, receiver)
            receiver.g().a(request)
            Unit
        }
        18 -> {
            val recomposer = target as Recomposer
            // Holding the lock on recomposer.b while both taking the queued awaiter and reading
            // the state keeps the two consistent.
            val awaiter = synchronized(recomposer.b) {
                val queued = recomposer.B()
                // At ShuttingDown or any lower state the awaiter is never resumed, and the
                // exception carries recomposer.d as its cause.
                if ((recomposer.t.value as Recomposer.State) <= Recomposer.State.ShuttingDown) {
                    val cause = recomposer.d
                    val exception = CancellationException("Recomposer shutdown; frame clock awaiter will never resume")
                    exception.initCause(cause)
                    throw exception
                }
                queued
            }
            // Resumes only after the lock is released, and skips a null awaiter.
            awaiter?.resume(Unit)
            Unit
        }
        19 -> {
            val audioPlayer = target as Z0.b_2
            val packed = (audioPlayer.l.value as l0.d_2).a
            // 9205357640488583168 is the packed "unspecified" value
            val loaded = if (packed != 9205357640488583168L && !l0.d_2.c(packed)) audioPlayer.j.b(packed) else null
            loaded
        }
        20 -> {
            val inspection = target as a1.o_2
            inspection
        }
        21 -> {
            val renderer = target as c0.a_2
            val tracker = renderer.j
            // A missing m aborts with IllegalArgumentException before the tracker is called.
            val root = renderer.m ?: throw IllegalArgumentException("Value should be initialized")
            val definition = tracker.f(renderer, root)
            definition
        }
        22 -> {
            val consumer = target as c0.j_2
            val bundle = bundleOf()
            consumer.k.b0(bundle)
            // The bundle is returned only if b0 wrote into it; an empty save yields null.
            val saved = if (!bundle.isEmpty) bundle else null
            saved
        }
        23 -> flushObservedChanges()
        24 -> {
            val parent = target as ViewParent
            parent
        }
        25 -> {
            val batchingComposition = target as l0_2
            val current = E0.g_2.i(batchingComposition, b0_2.a) as q.j_2?
            batchingComposition.I = current
            batchingComposition.J = if (current != null) q.i_2(current.a, current.b, current.c, current.d) else null
            Unit
        }
        26 -> {
            val body = target as () -> Any?
            body()
            Unit
        }
        27 -> {
            val completing = target as i4.g_2<*>
            val completionState = completing.n()
            // A completion state of type i4.i_2 maps to null; any other state must be a Q_2 or the
            // cast throws.
            val result = if (completionState !is i4.i_2) completionState else null
            result as Q_2?
        }
        else -> {
            // Fallback for kind 0 and every number not listed above.
            val view = target as o0_2
            view.w_3
        }
    }

    // Hands every recorded change to its scope's callback until no more are pending.
    private fun flushObservedChanges(): Any {
        val observer = target as d0.t_2
        // The whole pass repeats for as long as observer.b() returns true afterwards.
        do {
            synchronized(observer.g) {
                // JVM monitors are reentrant, so the c flag, not the lock, is what keeps a
                // callback on the same thread from starting a nested pass.
                if (!observer.c) {
                    observer.c = true
                    // The finally clears c even when a callback throws, so later flushes still
                    // run.
                    try {
                        val scopeMaps = observer.f
                        val content = scopeMaps.j
                        val size = scopeMaps.l
                        // Each changed set is an open-addressed table. Every metadata long packs
                        // eight one-byte slot states, and elements[group * 8 + slot] holds the
                        // matching element.
                        for (index in 0 until size) {
                            val scopeMap = content[index] as d0.s_2
                            val changed = scopeMap.g
                            val onChanged = scopeMap.a
                            val elements = changed.b
                            val metadata = changed.a
                            // Worked case: metadata of size 3 gives lastGroup 1, so groups 0 and 1
                            // are scanned and the final long never is. A size below 2 scans
                            // nothing.
                            val lastGroup = metadata.size - 2
                            if (lastGroup >= 0) {
                                var group = 0
                                while (true) {
                                    var slots = metadata[group]
                                    // skip groups whose slots are all empty or deleted
                                    if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                                        // For group < lastGroup the difference is negative, its
                                        // inverse is non-negative, and ushr 31 gives 0, so 8
                                        // slots. At group == lastGroup, inv(0) is -1 and ushr 31
                                        // gives 1, so 7 slots.
                                        val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                        for (slot in 0 until slotCount) {
                                            // A low byte under 128 has its top bit clear, which
                                            // marks a full slot. Shifting right by 8 brings the
                                            // next slot's byte into place.
                                            if ((slots and 0xffL) < 128L) {
                                                onChanged.invoke(elements[(group shl 3) + slot])
                                            }
                                            slots = slots shr 8
                                        }
                                        // Fewer than 8 slots occurs only on the last group, so the
                                        // scan ends there.
                                        if (slotCount != 8) {
                                            break
                                        }
                                    }
                                    if (group == lastGroup) {
                                        break
                                    }
                                    group++
                                }
                            }
                            // Called once per scope map after its callbacks, whether or not any
                            // slot was full.
                            changed.b()
                        }
                    } finally {
                        observer.c = false
                    }
                }
            }
        } while (observer.b())
        return Unit
    }
}
