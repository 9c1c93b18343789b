package app.player;

import kotlin.Unit;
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
        // Variant 0 shows the track as the second line; any other value as the first line.
        switch (this.variant) {
            case 0:
                SubtitleTrack subtrackJson = this.segment;
                player.setSecondarySubtitle(subtrackJson, true);
                return Unit.INSTANCE;
            default:
                SubtitleTrack subtrackJson_1 = this.segment;
                player.setPrimarySubtitle(subtrackJson_1);
                return Unit.INSTANCE;
        }
    }
}
