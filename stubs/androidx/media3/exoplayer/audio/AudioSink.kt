// Stand-in for media3's androidx.media3.exoplayer.audio.AudioSink: where the player stand-in hands its PCM.
package androidx.media3.exoplayer.audio

import androidx.media3.common.Format
import java.nio.ByteBuffer

/**
 * Has four of the many methods of media3's AudioSink.
 */
interface AudioSink {
    /** Sets up for PCM of [inputFormat] (sampleRate, channelCount, pcmEncoding). */
    fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?)

    /** Takes the PCM of [buffer]; true when all of it was consumed. */
    fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean

    /** Drops the data in flight (a seek). */
    fun flush()

    fun reset()
}
