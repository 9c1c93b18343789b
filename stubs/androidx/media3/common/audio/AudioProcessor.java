// Stand-in for media3's androidx.media3.common.audio.AudioProcessor and its AudioFormat: a step that PCM audio passes
// through before output. Written in Java like the library (isActive(), getOutput() as methods for Kotlin subclasses).
package androidx.media3.common.audio;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public interface AudioProcessor {

    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** Sample rate, channel count and PCM encoding ({@link C#ENCODING_PCM_16BIT}, ...). */
    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        /** Bytes per frame of all channels, or {@link Format#NO_VALUE} for an encoding that is not linear PCM. */
        public final int bytesPerFrame;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            int bytes;
            switch (encoding) {
                case C.ENCODING_PCM_8BIT: bytes = 1; break;
                case C.ENCODING_PCM_16BIT: bytes = 2; break;
                case C.ENCODING_PCM_24BIT: bytes = 3; break;
                case C.ENCODING_PCM_32BIT: case C.ENCODING_PCM_FLOAT: bytes = 4; break;
                default: bytes = 0;
            }
            this.bytesPerFrame = bytes > 0 ? bytes * channelCount : Format.NO_VALUE;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AudioFormat)) return false;
            AudioFormat other = (AudioFormat) o;
            return sampleRate == other.sampleRate && channelCount == other.channelCount && encoding == other.encoding;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sampleRate, channelCount, encoding);
        }

        @Override
        public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
        }
    }

    /** Takes the input format (applied at the next {@link #flush()}) and returns the output format. */
    AudioFormat configure(AudioFormat inputAudioFormat);

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    /** The processed output so far; empty when there is none. */
    ByteBuffer getOutput();

    boolean isEnded();

    /** Drops pending data and applies the format of the last {@link #configure}. */
    void flush();

    void reset();
}
