package app.captions

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Forwards each forked audio buffer to the captioning engine as float mono.
 * Any failure while tapping is swallowed and MUST NOT affect playback. The
 * buffer is passed through untouched for the renderer.
 */
class AudioConverter : BaseAudioProcessor() {

    @Volatile
    var listener: CaptionControllerApi? = null

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // Accept 16-bit PCM or float; any other encoding leaves the processor inactive.
        return if (
            inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ||
            inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        ) {
            inputAudioFormat
        } else {
            AudioFormat.NOT_SET
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        // An empty buffer returns before replaceOutputBuffer, so it produces no output.
        if (remaining == 0) return

        listener?.let { ctl ->
            try {
                val floats = inputBuffer.toFloatSamples()
                val sampleRate = inputAudioFormat.sampleRate
                // A listener that is not a CaptionController throws here and is caught, so it gets
                // no audio while the buffer still passes through.
                val controller = ctl as CaptionController
                if (floats.isNotEmpty()) {
                    // Only fed while the controller holds an engine.
                    controller.engine?.write(floats, sampleRate)
                }
            } catch (_: Throwable) {
                // Never disturb playback.
            }
        }

        // Pass the input through unchanged.
        val out = replaceOutputBuffer(remaining)
        // Runs after the tap: put consumes inputBuffer up to its limit, so decoding afterwards
        // would see nothing. flip makes out readable for the renderer.
        out.put(inputBuffer)
        out.flip()
    }

    override fun onFlush() {
        listener?.let { ctl ->
            val controller = ctl as CaptionController
            controller.engine?.flush()
            controller.mainHandler.post(CaptionTask(1, controller))
        }
    }

    private fun ByteBuffer.toFloatSamples(): FloatArray {
        val channels = inputAudioFormat.channelCount.coerceAtLeast(1)
        // Do not mutate queueInput's borrowed buffer; decode from a duplicate.
        val share = duplicate().order(ByteOrder.nativeOrder())
        val floatBuf = if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) share.asFloatBuffer() else null
        val shortBuf = if (floatBuf == null) share.asShortBuffer() else null
        val total = floatBuf?.remaining() ?: shortBuf!!.remaining()
        // A trailing partial frame is dropped: 1001 stereo shorts give 500 frames.
        val frames = total / channels

        fun sample(idx: Int): Float =
            floatBuf?.get(idx) ?: (shortBuf!!.get(idx) / 32768f)

        return FloatArray(frames) { frame ->
            val base = frame * channels
            when (channels) {
                1 -> sample(base)
                2 -> (sample(base) + sample(base + 1)) * 0.5f
                // Third channel weighted 0.7, first two 0.15 each.
                else -> (sample(base + 2) * 0.7f +
                        (sample(base) + sample(base + 1)) * 0.15f)
            }
        }
    }
}
