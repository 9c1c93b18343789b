// Stand-in for media3's androidx.media3.common.Player (its Listener and PositionInfo): the members the app calls.
// Written in Java like the library, so that Kotlin callers may use both the property and the get/set forms.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    int DISCONTINUITY_REASON_SEEK = 1;

    /** Player events; every method does nothing unless overridden. */
    interface Listener {
        default void onTracksChanged(Tracks tracks) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}

        default void onPlayerErrorChanged(PlaybackException error) {}

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onCues(CueGroup cueGroup) {}
    }

    /** Where playback is, as told to {@link Listener#onPositionDiscontinuity}. */
    final class PositionInfo {
        public final MediaItem mediaItem;
        public final int mediaItemIndex;
        public final long positionMs;
        public final long contentPositionMs;

        /**
         * Here mediaItemIndex is always 0 and contentPositionMs always equals positionMs, while
         * media3's PositionInfo takes each from its own argument.
         */
        public PositionInfo(MediaItem mediaItem, long positionMs) {
            this.mediaItem = mediaItem;
            this.mediaItemIndex = 0;
            this.positionMs = positionMs;
            this.contentPositionMs = positionMs;
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    MediaItem getCurrentMediaItem();

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    PlaybackException getPlayerError();

    long getCurrentPosition();

    /** The length of the media in ms, or {@link C#TIME_UNSET} while unknown. */
    long getDuration();

    void seekTo(long positionMs);

    void seekBack();

    void seekForward();

    void setPlaybackSpeed(float speed);

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    Tracks getCurrentTracks();

    VideoSize getVideoSize();

    void release();
}
