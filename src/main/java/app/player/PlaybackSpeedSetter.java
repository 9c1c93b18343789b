/*
 * Applies a chosen speed by storing it in the view model's speed state, setting it on the
 * ExoPlayer with the current pitch, refreshing the subtitle session and sending an analytics event
 * with the speed.
 */
package app.player;

import analytics.Analytics;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableFloatState;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlaybackSpeedSetter implements Function0 {
    public final PlayerViewModel player;
    public final float speed;

    public PlaybackSpeedSetter(PlayerViewModel player, float speed) {
        this.player = player;
        this.speed = speed;
    }

    @Override
    public final Object invoke() {
        MutableFloatState speedState = player.getPlaybackSpeed();
        float newSpeed = this.speed;
        speedState.setFloatValue(newSpeed);
        ExoPlayer exoPlayer = player.getPlayer();
        PlaybackParameters param = exoPlayer.getPlaybackParameters();
        // PlaybackParameters is immutable, so a new one pairs the new speed with the existing
        // pitch; speed 1.5 with pitch 1.0 gives (1.5, 1.0).
        exoPlayer.setPlaybackParameters(new PlaybackParameters(newSpeed, param.pitch));
        player.updateSubtitleSession();
        Analytics.INSTANCE.capture("player_speed_changed", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("speed", newSpeed)));
        return kotlin.Unit.INSTANCE;
    }
}
