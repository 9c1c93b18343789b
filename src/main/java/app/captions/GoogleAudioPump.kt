/*
 * Runs as the pump loop of a Google caption engine, called as a no-argument function, and returns
 * once engine.running is false. Each pass polls audioQueue for a frame, runs it through a
 * two-stage lowpass and resamples it by linear interpolation to 16 kHz. It then writes the result
 * as little-endian 16-bit samples to engine.audioOutput and stamps engine.lastWriteTime. Filter
 * history, read position and last sample survive across frames, so resampling stays continuous at
 * frame boundaries. A new source rate or engine.restartPending resets them.
 */
package app.captions

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Kind 0 is Google's audio pump: it low-passes the queued frames, resamples them to 16 kHz 16-bit
 * PCM into the recognizer's pipe, and bridges short gaps with silence.
 */
class GoogleAudioPump(val kind: Int, val target: Any) : () -> Any? {
    /**
     * Kind 0 is the only case with work; any other kind returns Unit at once.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val engine = target as GoogleCaptionEngine
            // 1280 bytes is 640 16-bit samples, which is 40 ms at 16 kHz. That matches the poll
            // timeout, so each empty poll during a gap writes about as much silence as the time
            // that passed.
            val keepAliveBuffer = ByteArray(1280)
            // Starts at pump launch, so before the first frame the gap timer counts from launch,
            // and silence begins after 350 ms.
            var lastFrameTime = SystemClock.elapsedRealtime()

            // Input samples advanced per output sample. Set from the source rate on the first
            // frame.
            var step = 1.0
            var prevSample = 0f
            // 0 matches no real rate, so the first frame always computes coefficients.
            var inputRate = 0
            // Position, in the current frame's filtered samples, of the next output sample; it may
            // be fractional or negative.
            var readPos = 0.0
            // antialias lowpass before downsampling to 16 kHz: two cascaded
            // biquads, the second stage carries the "b" suffix.
            var lpB0 = 1.0
            // Until the first frame replaces them, the coefficients are an identity filter: b0 is
            // 1 and the rest are 0.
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
                    // The pump clears the flag itself, so each request causes exactly one reset,
                    // at the top of the next pass.
                    engine.restartPending = false
                    // forces a filter and resampler reset on the next frame
                    inputRate = 0
                }
                // Waits at most 40 ms so that `running` is checked again and gaps can be filled
                // even when no audio arrives.
                val frame = engine.audioQueue.poll(40, TimeUnit.MILLISECONDS)
                // Read on every pass, so the stream can be replaced or removed between frames
                // without restarting the loop.
                val output = engine.audioOutput
                // While there is no output stream, a polled frame is discarded rather than kept.
                if (output != null) {
                    var outBuf: ByteArray
                    if (frame != null) {
                        lastFrameTime = SystemClock.elapsedRealtime()
                        val src = frame.samples
                        val srcRate = frame.sampleRate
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
                            // Example at 48000 Hz: omega is about 0.916, cos about 0.609 and alpha
                            // about 0.561. That gives b0 about 0.125, a1 about -0.780 and a2 about
                            // 0.281. With b1 equal to 2 times b0, the gain at DC is 0.501 / 0.501
                            // = 1.
                            lpB0 = ((1.0 - cs) / 2.0) / b0t
                            lpA1 = -2.0 * cs / b0t
                            lpA2 = (1.0 - al) / b0t
                            // second biquad stage: steeper rolloff
                            val al2 = sin(omega) / 1.4142
                            val cs2 = cos(omega)
                            // al2 and cs2 equal al and cs, so both stages get identical
                            // coefficients; cascading them makes a fourth-order lowpass.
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
                        // A new array per frame, sized to the source, so a zero-length frame gives
                        // an empty one.
                        val filtered = FloatArray(length)
                        for (n in 0 until length) {
                            val x = src[n].toDouble()
                            // Direct form I: the stage output uses this input, its last two inputs
                            // and its last two outputs.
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
                        // Counts produced samples; it also indexes outBuf in steps of two bytes.
                        var outIndex = 0
                        // The 1e-9 tolerance still produces a sample when accumulated steps land
                        // on length - 1 with rounding error.
                        while (readPos < length - 1 + 1e-9 && outIndex * 2 + 1 < outBuf.size) {
                            // A negative readPos lies between the previous frame's last sample and
                            // this frame's first. toInt would truncate toward zero, so -1 is set
                            // explicitly. Example: readPos -0.5 gives i0 = -1 and frac 0.5.
                            val i0 = if (readPos < 0) -1 else readPos.toInt()
                            // Example: readPos 4.25 gives i0 4 and frac 0.25, so the sample is
                            // 0.75 of filtered[4] plus 0.25 of filtered[5].
                            val frac = (readPos - i0).toFloat()
                            val s0 = if (i0 < 0) prevSample else filtered[i0]
                            // At the last index there is no next sample, so the last sample is
                            // reused.
                            val s1 = filtered[(i0 + 1).coerceAtMost(length - 1)]
                            // Filtered values outside -1 to 1 scale beyond the Short range and are
                            // clipped by the clamp below.
                            val s = (s0 + (s1 - s0) * frac) * Short.MAX_VALUE
                            // toInt truncates toward zero before the clamp; 32767.9 becomes 32767.
                            val v = s.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            // 16-bit PCM, low byte first, clamped to the Short range so full-scale
                            // input cannot wrap around.
                            outBuf[outIndex * 2] = (v and 0xff).toByte()
                            // Example: v = -2 is 0xFFFE in two's complement, so the bytes written
                            // are 0xFE then 0xFF.
                            outBuf[outIndex * 2 + 1] = (v shr 8 and 0xff).toByte()
                            outIndex++
                            readPos += step
                        }
                        // Carries the position and last sample into the next frame. Example:
                        // readPos 480 with length 480 becomes 0. An empty frame leaves both
                        // unchanged.
                        if (length != 0) {
                            prevSample = filtered[length - 1]
                            // Example with step 2.75625 (44100 Hz) and 100 samples: the loop stops
                            // at 99.225, which is past 99, so readPos becomes -0.775. The next
                            // frame's first output then lies 0.225 of the way from prevSample to
                            // its first sample.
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
                            // continue skips the write and leaves lastFrameTime alone, so after 6
                            // s without frames the pump stays quiet until audio returns.
                            continue
                        }
                        outBuf = keepAliveBuffer
                    }

                    // A frame that yields no samples gives an empty buffer, which is not written,
                    // so lastWriteTime does not move.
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
            // The loop only ends when engine.running turns false; the function then returns Unit.
            Unit
        }
        else -> Unit
    }
}
