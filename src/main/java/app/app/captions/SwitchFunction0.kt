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
        0 -> {
            val engine = target as GoogleCaptionEngine
            // 1280 bytes is 640 16-bit samples, which is 40 ms at 16 kHz. That matches the poll
            // timeout, so each empty poll during a gap writes about as much silence as the time
            // that passed.
            val keepAliveBuffer = ByteArray(1280)
            var lastFrameTime = SystemClock.elapsedRealtime()

            // Input samples advanced per output sample. Set from the source rate on the first
            // frame.
            var step = 1.0
            var prevSample = 0f
            var inputRate = 0
            var readPos = 0.0
            // antialias lowpass before downsampling to 16 kHz: two cascaded
            // biquads, the second stage carries the "b" suffix.
            var lpB0 = 1.0
            var lpB1 = 0.0
            var lpB2 = 0.0
            var lpA1 = 0.0
            var lpA2 = 0.0
            var lpX1 = 0.0
            var lpX2 = 0.0
            var lpY1 = 0.0
            var lpY2 = 0.0
            var lpB0b = 1.0
            var lpB1b = 0.0
            var lpB2b = 0.0
            var lpA1b = 0.0
            var lpA2b = 0.0
            var lpX1b = 0.0
            var lpX2b = 0.0
            var lpY1b = 0.0
            var lpY2b = 0.0

            while (engine.running) {
                if (engine.restartPending) {
                    engine.restartPending = false
                    // forces a filter and resampler reset on the next frame
                    inputRate = 0
                }
                // Waits at most 40 ms so that `running` is checked again and gaps can be filled
                // even when no audio arrives.
                val frame = engine.audioQueue.poll(40, TimeUnit.MILLISECONDS)
                val output = engine.audioOutput
                // While there is no output stream, a polled frame is discarded rather than kept.
                if (output != null) {
                    var outBuf: ByteArray
                    if (frame != null) {
                        lastFrameTime = SystemClock.elapsedRealtime()
                        val src = frame.samples
                        val srcRate = frame.count
                        if (srcRate != inputRate) {
                            // For 48000 Hz the step is 3.0, so every third filtered input sample
                            // feeds one output sample.
                            step = srcRate / 16000.0
                            // cutoff just below the new Nyquist
                            val fc = min(7000.0, 0.45 * srcRate)
                            // For 48000 Hz fc is 7000 Hz, below the 8 kHz Nyquist of the 16 kHz
                            // output. For 8000 Hz fc is 0.45 * 8000 = 3600 Hz.
                            val omega = 2.0 * PI * fc / srcRate
                            // Dividing by 1.4142 is 2Q with Q of about 0.707, a Butterworth
                            // response per stage.
                            val al = sin(omega) / 1.4142
                            val cs = cos(omega)
                            val b0t = 1.0 + al
                            lpB0 = ((1.0 - cs) / 2.0) / b0t
                            lpA1 = -2.0 * cs / b0t
                            lpA2 = (1.0 - al) / b0t
                            // second biquad stage: steeper rolloff
                            val al2 = sin(omega) / 1.4142
                            val cs2 = cos(omega)
                            val a0 = 1.0 + al2
                            lpB1b = (1.0 - cs2) / a0
                            lpA1b = -2.0 * cs2 / a0
                            lpA2b = (1.0 - al2) / a0
                            // Both stages use the same lowpass form: b0 = b2 = (1 - cos) / 2 / a0,
                            // b1 = (1 - cos) / a0.
                            lpB1 = (1.0 - cs) / b0t
                            lpB2 = lpB0
                            lpB0b = ((1.0 - cs2) / 2.0) / a0
                            lpB2b = lpB0b
                            // Filter history from the old rate would be wrong for the new
                            // coefficients, so both stages start from zero.
                            lpX1 = 0.0; lpX2 = 0.0; lpY1 = 0.0; lpY2 = 0.0
                            lpX1b = 0.0; lpX2b = 0.0; lpY1b = 0.0; lpY2b = 0.0
                            inputRate = srcRate
                            // Interpolation also restarts at the first sample of this frame.
                            prevSample = 0f
                            readPos = 0.0
                        }

                        val length = src.size
                        val filtered = FloatArray(length)
                        for (n in 0 until length) {
                            val x = src[n].toDouble()
                            val y = lpB0 * x + lpB1 * lpX1 + lpB2 * lpX2 - lpA1 * lpY1 - lpA2 * lpY2
                            // The first stage output is rounded to float precision before it feeds
                            // the second stage, and that rounded value is what stage two keeps as
                            // its input history.
                            val mid = y.toFloat().toDouble()
                            val out = lpB0b * mid + lpB1b * lpX1b + lpB2b * lpX2b - lpA1b * lpY1b - lpA2b * lpY2b
                            filtered[n] = out.toFloat()
                            // History is shifted only after both outputs are computed, because
                            // each stage reads its previous two inputs and outputs.
                            lpX2b = lpX1b
                            lpY2b = lpY1b
                            lpY1b = out
                            lpX1b = mid
                            lpY2 = lpY1
                            lpY1 = y
                            lpX2 = lpX1
                            lpX1 = x
                        }

                        // linear-interpolating resampler source rate -> 16k
                        val outSamples = ((length - readPos) / step + 2).toInt().coerceAtLeast(0)
                        // Two spare slots cover rounding, so the position test normally ends the
                        // loop. Example: 480 samples, step 3, readPos 0 gives 162 slots, and
                        // positions 0 to 477 fill 160 of them.
                        outBuf = ByteArray(outSamples * 2)
                        var outIndex = 0
                        // The 1e-9 tolerance still produces a sample when accumulated steps land
                        // on length - 1 with rounding error.
                        while (readPos < length - 1 + 1e-9 && outIndex * 2 + 1 < outBuf.size) {
                            // A negative readPos lies between the previous frame's last sample and
                            // this frame's first. toInt would truncate toward zero, so -1 is set
                            // explicitly. Example: readPos -0.5 gives i0 = -1 and frac 0.5.
                            val i0 = if (readPos < 0) -1 else readPos.toInt()
                            val frac = (readPos - i0).toFloat()
                            val s0 = if (i0 < 0) prevSample else filtered[i0]
                            // At the last index there is no next sample, so the last sample is
                            // reused.
                            val s1 = filtered[(i0 + 1).coerceAtMost(length - 1)]
                            val s = (s0 + (s1 - s0) * frac) * Short.MAX_VALUE
                            val v = s.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            // 16-bit PCM, low byte first, clamped to the Short range so full-scale
                            // input cannot wrap around.
                            outBuf[outIndex * 2] = (v and 0xff).toByte()
                            outBuf[outIndex * 2 + 1] = (v shr 8 and 0xff).toByte()
                            outIndex++
                            readPos += step
                        }
                        // Carries the position and last sample into the next frame. Example:
                        // readPos 480 with length 480 becomes 0. An empty frame leaves both
                        // unchanged.
                        if (length != 0) {
                            prevSample = filtered[length - 1]
                            readPos -= length
                        }
                        // Trims the spare slots so only produced samples are written.
                        if (outIndex * 2 != outBuf.size) outBuf = outBuf.copyOf(outIndex * 2)
                    } else {
                        // only a short gap in the input is bridged with silence
                        val idle = SystemClock.elapsedRealtime() - lastFrameTime
                        // Silence is written only when the gap is between 350 ms and 6 s. Shorter
                        // gaps are left alone, and longer ones write nothing.
                        if (idle < 350L || idle > 6000L) {
                            continue
                        }
                        outBuf = keepAliveBuffer
                    }

                    if (outBuf.isNotEmpty()) {
                        try {
                            output.write(outBuf)
                            // Only updated after a write that did not throw.
                            engine.lastWriteTime = SystemClock.elapsedRealtime()
                        } catch (e: IOException) {
                            // write failures are ignored
                        }
                    }
                }
            }
            Unit
        }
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
            // On API 34 and later a cancelled PendingIntent is logged. On older versions the
            // CanceledException propagates to the caller.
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
            // The awaiter is taken and the shutdown check made under the recomposer lock. Resuming
            // happens after the lock is released.
            val awaiter = synchronized(recomposer.b) {
                val queued = recomposer.B()
                if ((recomposer.t.value as Recomposer.State) <= Recomposer.State.ShuttingDown) {
                    val cause = recomposer.d
                    val exception = CancellationException("Recomposer shutdown; frame clock awaiter will never resume")
                    exception.initCause(cause)
                    throw exception
                }
                queued
            }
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
            // Throws when m has not been set yet.
            val root = renderer.m ?: throw IllegalArgumentException("Value should be initialized")
            val definition = tracker.f(renderer, root)
            definition
        }
        22 -> {
            val consumer = target as c0.j_2
            val bundle = bundleOf()
            consumer.k.b0(bundle)
            // An empty bundle is reported as null, meaning nothing to save.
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
            // An i4.i_2 completion state yields null instead of a Q_2.
            val result = if (completionState !is i4.i_2) completionState else null
            result as Q_2?
        }
        else -> {
            val view = target as o0_2
            view.w_3
        }
    }

    // Hands every recorded change to its scope's callback until no more are pending.
    private fun flushObservedChanges(): Any {
        val observer = target as d0.t_2
        do {
            synchronized(observer.g) {
                // Guards against re-entry. synchronized is reentrant, so a nested call from
                // onChanged on the same thread sees c set and skips the scan.
                if (!observer.c) {
                    observer.c = true
                    try {
                        val scopeMaps = observer.f
                        val content = scopeMaps.j
                        val size = scopeMaps.l
                        for (index in 0 until size) {
                            val scopeMap = content[index] as d0.s_2
                            val changed = scopeMap.g
                            val onChanged = scopeMap.a
                            val elements = changed.b
                            val metadata = changed.a
                            // Each long in metadata holds one byte per slot for a group of 8
                            // slots.
                            val lastGroup = metadata.size - 2
                            if (lastGroup >= 0) {
                                var group = 0
                                while (true) {
                                    var slots = metadata[group]
                                    // skip groups whose slots are all empty or deleted
                                    if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                                        // This evaluates to 8 for every group before lastGroup and
                                        // 7 for lastGroup. Example: group 0, lastGroup 2 gives
                                        // (-2).inv() = 1, 1 ushr 31 = 0, so 8.
                                        val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                        for (slot in 0 until slotCount) {
                                            // A byte below 128 marks an occupied slot.
                                            if ((slots and 0xffL) < 128L) {
                                                // The element index is group * 8 + slot.
                                                onChanged.invoke(elements[(group shl 3) + slot])
                                            }
                                            slots = slots shr 8
                                        }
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
                            // Runs once every element of this scope map has been handed to
                            // onChanged.
                            changed.b()
                        }
                    } finally {
                        // Reset in finally, so an exception in onChanged does not block later
                        // flushes.
                        observer.c = false
                    }
                }
            }
        } while (observer.b())
        return Unit
    }
}
