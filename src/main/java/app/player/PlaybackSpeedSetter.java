package app.player;

import analytics.Analytics;
import collections.CollectionsKt;
import core.Pair;
import core.UnitValue;
import kotlin.jvm.functions.Function0;
import logging.Logger;
import media.PlaybackParams;
import playback.PlayerEngine;
import runtime.FloatStateHolder;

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
        FloatStateHolder speedState = player.speedState;
        float speedX2 = this.speed;
        speedState.setFloat(speedX2);
        PlayerEngine exoPlayer = player.playerEngine;
        exoPlayer.getClass();
        // Must precede reading playback info, which is read here on the engine's own thread.
        exoPlayer.verifyThread();
        PlaybackParams param = exoPlayer.playbackInfo.parameters;
        // The current pitch is carried over, so only the speed changes.
        PlaybackParams param2 = new PlaybackParams(speedX2, param.pitch);
        exoPlayer.setParameters(param2);
        player.saveSettings();
        Logger watchTroublesMs = Analytics.scope;
        Float speed = speedX2;
        Analytics.capture("player_speed_changed", CollectionsKt.mapOfPair(new Pair("speed", speed)));
        return UnitValue.INSTANCE;
    }
}
