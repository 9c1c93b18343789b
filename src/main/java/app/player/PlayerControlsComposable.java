/*
 * Stores the full set of inputs for the player controls overlay: the view model, host state,
 * subtitle settings, three visibility switches, title and subtitle text, current cue, track set,
 * range, paddings, gesture indicator, a pair value and four callbacks. On invoke it hands all of
 * them, with the composer, to PlayerOverlay.showControls.
 */
package app.player;

import java.util.Set;

import I3.Unit;
import app.matroska.Cue;
import kotlin.jvm.functions.Function0;

public final class PlayerControlsComposable implements W3.Function2 {
    public final PlayerViewModel player;
    public final PlayerHost uiState;
    public final SubtitleSettings callbacks;
    public final boolean showTitle;
    public final boolean showSeek;
    public final boolean showVolume;
    public final String title;
    public final String subtitle;
    public final Cue cue;
    public final Set tracks;
    public final b4.d_2 range;
    public final float paddingStart;
    public final float paddingEnd;
    public final GestureIndicator indicator;
    public final I3.h_2 pair;
    public final W3.f_2 onBack;
    public final Function0 onOpenLocalFile;
    public final Function0 onSettings;
    public final Function0 onClose;

    public PlayerControlsComposable(PlayerViewModel player, PlayerHost uiState, SubtitleSettings callbacks, boolean showTitle, boolean showSeek, boolean showVolume, String title, String subtitle, Cue cue, Set tracks, b4.d_2 range, float paddingStart, float paddingEnd, GestureIndicator indicator, I3.h_2 pair, W3.f_2 onBack, Function0 onOpenLocalFile, Function0 onSettings, Function0 onClose, int i) {
        this.player = player;
        this.uiState = uiState;
        this.callbacks = callbacks;
        this.showTitle = showTitle;
        this.showSeek = showSeek;
        this.showVolume = showVolume;
        this.title = title;
        this.subtitle = subtitle;
        this.cue = cue;
        this.tracks = tracks;
        this.range = range;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.indicator = indicator;
        this.pair = pair;
        this.onBack = onBack;
        this.onOpenLocalFile = onOpenLocalFile;
        this.onSettings = onSettings;
        this.onClose = onClose;
    }

    @Override
    public final Object invoke(Object obj, Object changed) {
        T.Composer composer = (T.Composer) obj;
        ((Integer) changed).getClass();
        // The flags are always computed from the constant 9, so no field and no incoming change
        // value affects them. The change value is only cast to Integer, which throws
        // ClassCastException for any other type.
        int intValue = T.b_2.updateChangedFlags(9);
        // Arguments are matched by position, and several share a type: three booleans, two
        // Strings, two floats and three Function0 callbacks. Swapping any such pair here would
        // still compile but would show or trigger the wrong thing.
        PlayerOverlay.showControls(this.player, this.uiState, this.callbacks, this.showTitle, this.showSeek, this.showVolume, this.title, this.subtitle, this.cue, this.tracks, this.range, this.paddingStart, this.paddingEnd, this.indicator, this.pair, this.onBack, this.onOpenLocalFile, this.onSettings, this.onClose, composer, intValue);
        return Unit.INSTANCE;
    }
}
