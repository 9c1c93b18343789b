/*
 * Flips one subtitle setting per call, chosen by variant, by passing settings.update every current
 * value with only one changed.
 */
package app.player;

import analytics.Analytics;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import app.playback.SwipeAction;

public final class PlayerActionTrigger implements Function0 {
    public final int variant;
    public final SubtitleSettings settings;

    public PlayerActionTrigger(SubtitleSettings settings, int variant) {
        this.variant = variant;
        this.settings = settings;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object unit = Unit.INSTANCE;
        // Variant 0 toggles marking saved words, 1 switches the swipe action, and any other value
        // toggles line hold.
        switch (this.variant) {
            case 0:
                boolean markSavedWords = settings.getMarkSavedWords();
                // update takes all seven values, so each branch rereads the others to leave them
                // as they were.
                settings.update(settings.getSubtitleSize(), settings.getStyleState().getValue(), settings.getSubtitleColor(), settings.getHoldLine(), !markSavedWords, settings.getSwipeState().getValue(), settings.getListLayoutState().getValue());
                return unit;
            case 1:
                SwipeAction cycle = settings.getSwipeState().getValue();
                SwipeAction line = SwipeAction.Line;
                // Swipe action alternates: Line becomes Seek and any other value becomes Line.
                settings.update(settings.getSubtitleSize(), settings.getStyleState().getValue(), settings.getSubtitleColor(), settings.getHoldLine(), settings.getMarkSavedWords(), cycle == line ? SwipeAction.Seek : line, settings.getListLayoutState().getValue());
                return unit;
            default:
                boolean holdLine = settings.getHoldLine();
                settings.update(settings.getSubtitleSize(), settings.getStyleState().getValue(), settings.getSubtitleColor(), !holdLine, settings.getMarkSavedWords(), settings.getSwipeState().getValue(), settings.getListLayoutState().getValue());
                // Read after update, so the event reports the value getHoldLine returns once the
                // change is applied.
                Boolean property = settings.getHoldLine();
                Analytics.INSTANCE.capture("player_line_hold_changed", MapsKt.mapOf(new Pair("on", property)));
                return unit;
        }
    }
}
