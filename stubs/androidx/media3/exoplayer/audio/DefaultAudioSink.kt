// Stand-in for media3's androidx.media3.exoplayer.audio.DefaultAudioSink: passes PCM through its audio processors in
// order. There is no AudioTrack behind it: the last processor's output is dropped.
package androidx.media3.exoplayer.audio

import android.content.Context
import androidx.media3.common.Format
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer

class DefaultAudioSink private constructor(private val audioProcessors: List<AudioProcessor>) : AudioSink {

    private var active = emptyList<AudioProcessor>()

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var audioProcessors = emptyList<AudioProcessor>()

        fun setAudioProcessors(audioProcessors: Array<out AudioProcessor>) = apply { this.audioProcessors = audioProcessors.toList() }

        fun build() = DefaultAudioSink(audioProcessors)
    }

    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        var format = AudioProcessor.AudioFormat(inputFormat.sampleRate, inputFormat.channelCount, inputFormat.pcmEncoding)
        for (processor in audioProcessors) {
            val output = processor.configure(format)
            if (processor.isActive) format = output
        }
        active = audioProcessors.filter { it.isActive }
        audioProcessors.forEach { it.flush() }
    }

    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
        var data = buffer
        for (processor in active) {
            processor.queueInput(data)
            data = processor.output
        }
        // Always returns true with the whole buffer consumed; media3's sink returns false and
        // keeps the rest while its AudioTrack cannot take more.
        buffer.position(buffer.limit())
        return true
    }

    override fun flush() = audioProcessors.forEach { it.flush() }

    override fun reset() {
        audioProcessors.forEach { it.reset() }
        active = emptyList()
    }
}
