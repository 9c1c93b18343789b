package app.player;

import core.UnitValue;
import kotlin.jvm.functions.Function0;
import app.matroska.SubtitleTrack;

public final class DeferredSeekAction implements Function0 {
    public final int variant;
    public final PlayerViewModel player;
    public final SubtitleTrack segment;

    public DeferredSeekAction(PlayerViewModel player, SubtitleTrack seekTo, int variant) {
        this.variant = variant;
        this.player = player;
        this.segment = seekTo;
    }

    @Override
    public final Object invoke() {
        // Variant 0 seeks directly to the track; any other value goes through jumpTo.
        switch (this.variant) {
            case 0:
                SubtitleTrack subtrackJson = this.segment;
                player.seekTo(subtrackJson, true);
                return UnitValue.INSTANCE;
            default:
                SubtitleTrack subtrackJson_1 = this.segment;
                PlayerViewModel.jumpTo(player, subtrackJson_1, 6);
                return UnitValue.INSTANCE;
        }
    }
}
