package app.player;

import analytics.Analytics;
import collections.CollectionsKt;
import core.Pair;
import core.UnitValue;
import kotlin.jvm.functions.Function0;
import logging.Logger;
import app.playback.ChannelState;

public final class PlayerActionTrigger implements Function0 {
    public final int variant;
    public final SubtitleSettings controller;

    public PlayerActionTrigger(SubtitleSettings controller, int i) {
        this.variant = i;
        this.controller = controller;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object cycleResult = UnitValue.INSTANCE;
        SubtitleSettings settings = this.controller;
        // Variant 0 toggles subtitles, 1 cycles the gesture mode, and any other value toggles line
        // hold.
        switch (this.variant) {
            case 0:
                boolean subsEnabled = settings.isSubtitlesEnabled();
                SubtitleSettings.update(settings, null, null, null, false, !subsEnabled, null, null, 111);
                return cycleResult;
            case 1:
                ChannelState cycle = (ChannelState) settings.gestureMode.getValue();
                ChannelState line = ChannelState.Line;
                // Line switches to Seek; any other mode, including null, switches to Line.
                SubtitleSettings.update(settings, null, null, null, false, false, cycle == line ? ChannelState.Seek : line, null, 95);
                return cycleResult;
            default:
                boolean viewVisible = settings.isLineHold();
                SubtitleSettings.update(settings, null, null, null, !viewVisible, false, null, null, 119);
                Logger watchTroublesMs = Analytics.scope;
                // Read after the update, so analytics logs the new hold state, not the old one.
                Boolean property = settings.isLineHold();
                Analytics.capture("player_line_hold_changed", CollectionsKt.mapOfPair(new Pair("on", property)));
                return cycleResult;
        }
    }
}
