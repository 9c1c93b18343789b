package app.player;

import analytics.Analytics;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableFloatState;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlaybackSpeedSetter implements Function0 {
    public final PlayerViewModel player;
    public final float speed;

    public PlaybackSpeedSetter(PlayerViewModel player, float speed_x2) {
        this.player = player;
        this.speed = speed_x2;
    }

    @Override
    public final Object invoke() {
        // The UI state is updated before the engine, so the displayed speed changes even before
        // playback does.
        PlayerViewModel player = this.player;
        MutableFloatState speedState = player.getPlaybackSpeed();
        float speedX2 = this.speed;
        speedState.setFloatValue(speedX2);
        ExoPlayer exoPlayer = player.getPlayer();
        PlaybackParameters param = exoPlayer.getPlaybackParameters();
        // The current pitch is carried over, so only the speed changes.
        PlaybackParameters param2 = new PlaybackParameters(speedX2, param.pitch);
        exoPlayer.setPlaybackParameters(param2);
        player.updateSubtitleSession();
        Float speed = speedX2;
        Analytics.INSTANCE.capture("player_speed_changed", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("speed", speed)));
        return kotlin.Unit.INSTANCE;
    }
}
