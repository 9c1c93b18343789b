/*
 * Packs many small suspend bodies into one function object: a constructor fixes caseNo, intArg and
 * captured, and invoke casts captured to the type its branch expects and runs only that branch.
 * Several branches delay and then set a state value, collect a flow into a collector built from
 * the captured owner, or loop once per frame until cancelled. Only case 12 reads the receiver,
 * which must be a CoroutineScope. A captured value of the wrong type for the chosen case fails
 * with ClassCastException at the cast.
 */
package app.compose.lambdas

import account.AccountManager
import account.login.Session
import analytics.Analytics
import android.util.Log
import androidx.compose.animation.core.spring
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import app.rive.runtime.kotlin.RiveAnimationView
import com.velnovia.player.MainActivity
import com.velnovia.player.player.PlayerActivity
import common.ScreenState
import common.SessionExpiredException
import controls.PlaybackReader
import gesture.DragState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import main.MainScopeTask
import org.json.JSONArray
import playback.PlaybackCollector
import playback.PlaybackModel
import update.UpdateCheckTask
import update.UpdateInfo
import work.ScopedWork

/**
 * Several suspend bodies sharing one class; [caseNo] picks the body that runs,
 * [intArg] and [captured] hold the values it closes over.
 */
class ResumableTask private constructor(
  val caseNo: Int,
  var intArg: Int,
  var captured: Any?,
) : suspend (Any?) -> Any? {

  /**
   * Example: ResumableTask(3, views) gives caseNo 5, intArg 3 and captured views, so invoke tries
   * the trigger on views[0] because 3 > 0.
   */
  constructor(count: Int, views: Array<RiveAnimationView?>) : this(5, count, views)

  /**
   * Case 7 calls the wrapped lambda, discards its result and returns Unit.
   */
  constructor(block: suspend () -> Any?) : this(7, 0, block)

  /**
   * The caller supplies caseNo directly and intArg stays 0, so this suits cases that read only
   * captured.
   */
  constructor(captured: Any?, caseNo: Int) : this(caseNo, 0, captured)

  constructor(state: x.q_2, index: Int) : this(14, index, state)

  /**
   * Case 12 captures nothing and runs only against the receiver scope.
   */
  constructor() : this(12, 0, null)

  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(receiver: Any?): Any? =
    when (caseNo) {
      0 -> {
        coroutineScope(MainScopeTask(captured as ScopedWork, null, 9))
        Unit
      }

      1 -> {
        val owner = captured as InteractionHolder
        val list = l.A_2()
        owner.source.interactions.collect(InteractionListCollector(0, list, owner))
      }

      2 -> {
        val activity = captured as PlayerActivity
        snapshotFlow(PlaybackReader(5, activity)).collect(PlaybackCollector(0, activity))
        Unit
      }

      3 -> {
        // The notice is cleared after 6000 ms; if the coroutine is cancelled during the delay, the
        // notice stays set.
        delay(6000L)
        (captured as PlaybackModel).notice.value = null
        Unit
      }

      // Returns the deferred's own result rather than Unit, and rethrows the failure if the
      // deferred completed with one.
      4 -> (captured as Deferred<*>).await()

      5 -> {
        // A count of zero or less skips the trigger.
        if (intArg > 0) {
          val view = (captured as Array<RiveAnimationView?>)[0]
          if (view != null) {
            // Failures while triggering are caught and logged as a warning, so they do not escape
            // invoke.
            runCatching {
              view.controller.stateMachines.firstOrNull()
                ?.viewModelInstance
                ?.getTriggerProperty("gag")
                ?.trigger()
            }.exceptionOrNull()?.let { Log.w("AcmePlayer", "acme trigger gag failed", it) }
          }
        }
        Unit
      }

      6 -> {
        delay(300L)
        (captured as ScreenState).ready.value = true
        Unit
      }

      7 -> {
        (captured as suspend () -> Any?)()
        Unit
      }

      8 -> {
        (captured as T0.d_2).a()
        Unit
      }

      9 -> {
        val firstRef = Ref.ObjectRef<Any?>()
        val secondRef = Ref.ObjectRef<Any?>()
        val thirdRef = Ref.ObjectRef<Any?>()
        val owner = captured as q.y_2
        owner.x.interactions.collect(InteractionStateCollector(firstRef, secondRef, thirdRef, owner, 2))
      }

      10 -> {
        android.support.v4.media.session.b_2.c(captured as q.D_2, null)
        Unit
      }

      11 -> {
        val owner = captured as q.S_2
        owner.H?.f()
        // Runs until the coroutine is cancelled; each pass waits for a frame, so cancellation is
        // seen even while C is unset.
        while (true) {
          withFrameMillis(o.g0_2(6))
          if (owner.C != null) {
            (owner.C as q.e0_2?)?.d()
          }
          owner.H?.f()
        }
      }

      12 -> {
        val scope = receiver as CoroutineScope
        // Each pass suspends for one frame, so the loop yields between checks and returns Unit
        // once the receiver scope is no longer active.
        while (scope.isActive) {
          withFrameNanos(o.g0_2(6))
        }
        Unit
      }

      13 -> {
        val queue = (captured as P2.b_2).f as i4.c_2
        coroutineScope(ChannelScopeTask(queue, null, 27))
      }

      14 -> {
        val state = captured as x.q_2
        val index = intArg
        val position = state.e
        // The layout state is reset only when the two stored values differ from (index, 0).
        // Example: with index 2 and stored values 2 and 0, the reset is skipped. The new position
        // is written either way.
        if ((position.b as T.g0_2).g() != index || (position.c as T.g0_2).g() != 0) {
          val layoutState = state.n
          layoutState.c()
          layoutState.b = null
        }
        position.b(index, 0)
        position.d = null
        state.k?.k()
        Unit
      }

      16 -> {
        val drag = captured as DragState
        o.d_2.f(
          drag.offset as o.j_2,
          0f,
          spring(stiffness = 400f, visibilityThreshold = 0.5f),
          P0.E_2(14),
        )
        Unit
      }

      17 -> {
        val node = captured as y0.I_2
        val handler: PointerInputEventHandler = node.A
        with(handler) { node.invoke() }
        Unit
      }

    }
}
