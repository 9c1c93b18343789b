/*
 * A no-argument callback that applies one subtitle track to the player when invoked. The variant
 * fixed at construction decides whether the track becomes the second line or the first. As a
 * Function0, it can be passed to Kotlin code wherever a () -> Any? handler is expected.
 */
package app.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.matroska.SubtitleTrack;

public final class SubtitleTrackChoice implements Function0 {
    public final int variant;
    public final PlayerViewModel player;
    public final SubtitleTrack track;

    public SubtitleTrackChoice(PlayerViewModel player, SubtitleTrack track, int variant) {
        this.variant = variant;
        this.player = player;
        this.track = track;
    }

    @Override
    public final Object invoke() {
        // Variant 0 shows the track as the second line; any other value as the first line.
        switch (this.variant) {
            case 0:
                player.setSecondarySubtitle(this.track, true);
                return Unit.INSTANCE;
            default:
                player.setPrimarySubtitle(this.track);
                return Unit.INSTANCE;
        }
    }
}
