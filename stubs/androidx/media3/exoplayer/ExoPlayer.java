// Stand-in for media3's androidx.media3.exoplayer.ExoPlayer and its Builder. The player it builds (ExoPlayerImpl) plays
// no picture or sound: it reads the media's length and tracks, moves its position on the looper's clock and hands a
// WAV file's PCM to the audio processors of the renderers factory. The Builder takes the Default* classes the app
// passes; the load control, audio focus, noisy-audio and wake settings are taken and have nothing to act on here.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public interface ExoPlayer extends Player {

    void setSeekParameters(SeekParameters seekParameters);

    SeekParameters getSeekParameters();

    final class Builder {
        final Context context;
        final DefaultRenderersFactory renderersFactory;
        DefaultMediaSourceFactory mediaSourceFactory;
        DefaultTrackSelector trackSelector;
        AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
        long seekBackIncrementMs = 5_000;
        long seekForwardIncrementMs = 15_000;

        public Builder(Context context) {
            this(context, new DefaultRenderersFactory(context));
        }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            this.audioAttributes = audioAttributes;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            return this;
        }

        /**
         * No check here, while media3 rejects an increment that is not above zero.
         */
        public Builder setSeekBackIncrementMs(long seekBackIncrementMs) {
            this.seekBackIncrementMs = seekBackIncrementMs;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long seekForwardIncrementMs) {
            this.seekForwardIncrementMs = seekForwardIncrementMs;
            return this;
        }

        /**
         * This can be called again here, each call building a new player from this builder, while
         * media3 allows one build per builder and throws IllegalStateException after that.
         */
        public ExoPlayer build() {
            if (mediaSourceFactory == null) mediaSourceFactory = new DefaultMediaSourceFactory(context);
            if (trackSelector == null) trackSelector = new DefaultTrackSelector(context);
            return new ExoPlayerImpl(this);
        }
    }
}
