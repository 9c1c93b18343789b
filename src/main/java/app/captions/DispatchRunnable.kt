/*
 * Packs many small deferred actions into one Runnable. The constructor stores an integer selector
 * and two untyped objects, and run() casts those objects to the types that selector expects and
 * performs one action. A wrong pairing of selector and objects fails with a ClassCastException
 * when the instance runs, not when it is built. Some actions schedule further work: selector 15
 * posts a new instance with selector 16 to a Handler, selector 3 posts a task only while its
 * handler's looper thread is alive, and selector 19 runs a nested instance while holding a lock.
 */
package app.captions

import B.n0_2
import B.n1_2
import E0.D0_2
import E0.g0_2
import G1.X_2
import G1.Z_2
import G1.k0_2
import N1.d0_2
import N1.i0_2
import T.S0_2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import android.util.Log
import android.view.TextureView
import androidx.media3.exoplayer.video.G_2
import app.rive.`RiveKt$Rive$8$1$1$1`
import app.rive.core.CommandQueue
import app.rive.runtime.kotlin.renderers.RenderContextEvent
import app.rive.runtime.kotlin.renderers.Renderer
import java.util.Arrays
import java.util.concurrent.Executor

/**
 * A [Runnable] whose action is selected by [kind]; [target] and [payload] are the
 * objects that action works on.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {

    /**
     * Calls j() on the owner's n before taking the lock, then calls b() on the guard and runs the
     * nested instance, both while holding the monitor of guard.a, so the nested action never runs
     * outside that lock.
     */
    private fun runLocked() {
        val owner = target as g0_2
        val next = payload as DispatchRunnable
        (owner.n as U1.l_2).j()
        val guard = owner.m as U1.f_2
        synchronized(guard.a) {
            guard.b()
            next.run()
        }
    }

    private fun reportVideoDisabled() {
        val dispatcher = target as G_2
        val counters = payload as N1.c_2
        // The empty synchronized block takes and releases the counters' monitor, so writes made to
        // them under that lock on another thread are visible before they are passed on below.
        synchronized(counters) {}
        val listener = dispatcher.b
        val analytics = (listener as N1.x_2).j.t
        // Builds an event time from the analytics object's current d.e, then sends it with code
        // 1020 and a wrapper holding the counters.
        val eventTime = analytics.J(analytics.d.e as X1.D_2)
        analytics.M(eventTime, 1020, B2.j_2(eventTime, counters, 12))
    }

    override fun run() {
        when (kind) {
            2 -> {
                val context = target as Context
                val condition = payload as J1.f_2
                // Stores the AudioManager in a static field before signalling the condition, so
                // code waiting on e() sees the field already set; a missing audio service leaves
                // it null.
                H1.j_2.j = context.getSystemService("audio") as AudioManager?
                condition.e()
            }

            3 -> {
                val owner = target as D0_2
                // The payload is a function applied to the owner's current f, and the result
                // replaces f before the follow-up task is built from it.
                val updated = (payload as N1.s_2).apply(owner.f)
                owner.f = updated
                val task = J1.b_2(owner, updated, 1)
                val handler = owner.c as J1.G_2
                // If the handler's looper thread has ended, the task is dropped, but the new f
                // stays stored.
                if (handler.a.looper.thread.isAlive) {
                    handler.c(task)
                }
            }

            4 -> {
                val monitor = payload as J1.w_2
                val context = target as Context
                val filter = IntentFilter()
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // Registers a J1.v_2 receiver that wraps the monitor for the connectivity-change
                // broadcast; selector 5 later reads that monitor back from the receiver's b.
                context.registerReceiver(J1.v_2(0, monitor), filter)
            }

            5 -> {
                val receiver = payload as J1.v_2
                val context = target as Context
                val monitor = receiver.b as J1.w_2
                val connectivity = context.getSystemService("connectivity") as ConnectivityManager?
                // Map the active network to a network type code.
                val networkType = run resolve@{
                    if (connectivity == null) return@resolve 0
                    val info = try {
                        connectivity.activeNetworkInfo
                    } catch (e: SecurityException) {
                        return@resolve 0
                    }
                    if (info == null || !info.isConnected) return@resolve 1
                    when (info.type) {
                        0, 4, 5 -> when (info.subtype) {
                            1, 2 -> 3
                            3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                            13 -> 5
                            18 -> 2
                            // Subtype 20 maps to 9 only on SDK 29 or later; on older releases it
                            // falls back to 0.
                            20 -> if (Build.VERSION.SDK_INT >= 29) 9 else 0
                            else -> 6
                        }
                        1 -> 2
                        6 -> 5
                        9 -> 7
                        else -> 8
                    }
                }
                // On SDK 31 or later a code of 5 is not reported here directly: a telephony
                // callback is registered and at once unregistered, and only a RuntimeException
                // from that path reports 5 itself.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        val telephony = context.getSystemService("phone") as TelephonyManager
                        val telephonyCallback = J1.t_2(monitor)
                        telephony.registerTelephonyCallback(monitor.c as Executor, telephonyCallback)
                        telephony.unregisterTelephonyCallback(telephonyCallback)
                    } catch (e: RuntimeException) {
                        monitor.d(5)
                    }
                } else {
                    monitor.d(networkType)
                }
            }

            6 -> {
                val player = target as N1.C_2
                val update = payload as L2.x_2
                // K counts pending updates; each update subtracts its c, and the state is applied
                // only once K reaches 0. A d flag on any of them records its e in L and marks M
                // for the final apply.
                player.K -= update.c
                val pending = player.K
                if (update.d) {
                    player.L = update.e
                    player.M = true
                }
                if (pending == 0) {
                    val timeline: Z_2 = (update.f as d0_2).a
                    val wasEmpty = player.p0.a.p()
                    var windowIndex = -1
                    // When the current timeline was non-empty and the new one is empty, q0 and r0
                    // are reset to -1 and 0.
                    if (!wasEmpty && timeline.p()) {
                        player.q0 = -1
                        player.r0 = 0L
                    }
                    if (!timeline.p()) {
                        // The timeline's h array must hold exactly one entry per element of q
                        // (checked by u), and each entry is copied into the matching element's b.
                        val timelines = Arrays.asList(*(timeline as i0_2).h)
                        b4.e_2.u(timelines.size == player.q.size)
                        for (index in 0 until timelines.size) {
                            (player.q[index] as N1.z_2).b = timelines[index] as Z_2
                        }
                    }
                    var positionDiscontinuity = true
                    var discontinuityPositionUs = -9223372036854775807L
                    if (player.M) {
                        val bothEmpty = (update.f as d0_2).a.p() && player.p0.a.p()
                        val samePeriod = (update.f as d0_2).b == player.p0.b
                        val samePosition = (update.f as d0_2).d == player.p0.s
                        // No discontinuity is reported when both timelines are empty, or when the
                        // period id and position both match the current ones.
                        if (bothEmpty || samePeriod && samePosition) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            windowIndex = player.A()
                            // For a non-empty timeline and a period id whose b() is false, g fills
                            // the shared period for the uid and its e is added, e.g. position
                            // 2000000 plus e 500000 gives 2500000; otherwise the raw position d is
                            // used.
                            if (!timeline.p() && !(update.f as d0_2).b.b()) {
                                val info = update.f as d0_2
                                val periodId = info.b
                                val positionUs = info.d
                                val uid = periodId.a
                                val period: X_2 = player.p
                                timeline.g(uid, period)
                                discontinuityPositionUs = positionUs + period.e
                            } else {
                                discontinuityPositionUs = (update.f as d0_2).d
                            }
                        }
                    } else {
                        // Without a pending M flag, the window index, position sentinel and
                        // discontinuity flag keep the same values as when nothing was reported.
                        windowIndex = -1
                        discontinuityPositionUs = -9223372036854775807L
                        positionDiscontinuity = false
                    }
                    // M is cleared before e0 so the next batch of updates starts without a stale
                    // flag.
                    player.M = false
                    player.e0(
                        update.f as d0_2,
                        1,
                        positionDiscontinuity,
                        player.L,
                        discontinuityPositionUs,
                        windowIndex,
                        false
                    )
                }
            }

            // Selectors 7 to 11 each forward a metrics event to the report method on d that
            // matches the event's type.
            7 -> (target as O1.i_2).d.reportTrackChangeEvent(payload as TrackChangeEvent)
            8 -> (target as O1.i_2).d.reportNetworkEvent(payload as NetworkEvent)
            9 -> (target as O1.i_2).d.reportPlaybackErrorEvent(payload as PlaybackErrorEvent)
            10 -> (target as O1.i_2).d.reportPlaybackMetrics(payload as PlaybackMetrics)
            11 -> (target as O1.i_2).d.reportPlaybackStateEvent(payload as PlaybackStateEvent)

            12 -> O2.F_2.a(target as O2.F_2, payload as Bitmap)

            13 -> {
                val dispatcher = target as P1.r_2
                val counters = payload as N1.b_2
                val listener = dispatcher.b
                n1_2.I((listener as N1.x_2).j.G, counters)
            }

            14 -> {
                val dispatcher = target as P1.r_2
                // Same monitor handoff as in reportVideoDisabled, here followed by code 1013 and a
                // wrapper built from 4.
                synchronized(payload as N1.c_2) {}
                val listener = dispatcher.b
                val analytics = (listener as N1.x_2).j.t
                analytics.M(analytics.J(analytics.d.e as X1.D_2), 1013, O1.b_2(4))
            }

            15 -> {
                val routing = target as E1.d_2
                // The routed device is read on the thread that runs this selector, and handling
                // moves to the routing's Handler as selector 16; a null device posts nothing.
                val routedDevice = (payload as AudioRouting).routedDevice
                if (routedDevice != null) {
                    (routing.m as Handler).post(DispatchRunnable(16, routing, routedDevice))
                }
            }

            16 -> {
                val routing = target as E1.d_2
                val device = payload as AudioDeviceInfo
                // Acts only when n_3 and the capabilities object both exist, and only when the
                // device differs from the stored h, so the same device never triggers a
                // recomputation twice.
                if ((routing.n_3 as P1.A_2?) != null) {
                    val capabilities = ((routing.l as n0_2).k as P1.E_2).h
                    if (capabilities != null && device != capabilities.h) {
                        capabilities.h = device
                        capabilities.a(P1.b_2.b(capabilities.a, capabilities.i, device))
                    }
                }
            }

            17 -> {
                val loaderCallback = target as R1.q_2
                val playlist = payload as R1.j_2
                val owner = loaderCallback.l
                // The playlist's uri must already have an entry in the owner's map m, because a
                // missing entry makes the cast throw.
                val uri = playlist.m
                ((owner.k as R1.k).k_2.m.get(uri) as S1.b_2).c(true)
            }

            18 -> {
                val tracker = target as S1.b_2
                val uri = payload as Uri
                // Clears r before calling d, so d runs with the flag already reset.
                tracker.r = false
                tracker.d(uri)
            }

            19 -> runLocked()

            20 -> {
                val loadable = target as U1.r_2
                val holder = payload as N1.J_2
                // The value read from the source with the holder, the loadable's o and 0 is handed
                // to u through set.
                loadable.u.set(loadable.readSource(holder, loadable.o, 0))
            }

            21 -> (target as J1.g_2).accept(payload)

            22 -> (target as X1.X_2).E(payload as e2.A_2)

            23 -> {
                val owner = target as a3.a_2
                val videoSize = payload as k0_2
                (owner.l_3 as androidx.media3.exoplayer.video.d_2).h.a(videoSize)
            }

            24 -> {
                val dispatcher = target as G_2
                val counters = payload as N1.b_2
                val listener = dispatcher.b
                n1_2.I((listener as N1.x_2).j.H, counters)
            }

            25 -> {
                val dispatcher = target as G_2
                val videoSize = payload as k0_2
                val listener = dispatcher.b
                val player = (listener as N1.x_2).j
                player.k0 = videoSize
                // Stores the new video size on the player first, then sends it to n under code 25.
                player.n.e(25, N1.w_2(videoSize))
            }

            26 -> reportVideoDisabled()

            27 -> `RiveKt$Rive$8$1$1$1`.a(target as S0_2, payload as TextureView)

            // The target is an untyped function, so this cast is unchecked and a wrong target
            // fails only when CommandQueue.a uses it.
            28 -> {
                @Suppress("UNCHECKED_CAST")
                CommandQueue.a(target as () -> Unit, payload as W3.b_2)
            }

            else -> Renderer.b(payload as W3.b_2, target as RenderContextEvent)
        }
    }
}
