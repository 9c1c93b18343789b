/*
 * One action per variant against the player view model: 0 and 1 return the ExoPlayer's position
 * and duration, 2 toggles pause-after-each-line and saves it with a toast and analytics event, 3
 * hides subtitles, 4 prepares an idle player, 5 seeks to the pending position, 6 and 7 shift the
 * subtitle offset by -250 and +250, and any other value resets it to 0.
 */
package app.player;

import android.content.SharedPreferences;

import androidx.media3.common.Player;

import analytics.Analytics;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import app.playback.PlayerPrefs;

public final class PlayerControlAction implements Function0 {
    public final int variant;
    public final PlayerViewModel player;

    public PlayerControlAction(PlayerViewModel player, int variant) {
        this.variant = variant;
        this.player = player;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        PlayerViewModel playerViewModel = this.player;
        switch (this.variant) {
            case 0:
                // These two variants return a boxed long rather than Unit.
                return playerViewModel.getPlayer().getCurrentPosition();
            case 1:
                return playerViewModel.getPlayer().getDuration();
            case 2:
                // The new value is computed before being written; the later reads of
                // isPauseEachLine then feed the saved preference, toast choice and analytics
                // event.
                boolean on = !playerViewModel.isPauseEachLine();
                playerViewModel.getPauseEachLine().setValue(on);
                PlayerPrefs prefs = playerViewModel.getPrefs();
                SharedPreferences.Editor editor = prefs.getPrefs().edit();
                editor.putBoolean("pauseEachLine", playerViewModel.isPauseEachLine());
                // apply queues the write without blocking, unlike commit.
                editor.apply();
                playerViewModel.showToast(new ToastMessage(playerViewModel.isPauseEachLine()
                        ? "\u0628\u0639\u062f \u0627\u0632 \u0647\u0631 \u062c\u0645\u0644\u0647 \u0645\u06a9\u062b \u0645\u06cc\u200c\u06a9\u0646\u062f"
                        : "\u0645\u06a9\u062b \u0628\u0639\u062f \u0627\u0632 \u0647\u0631 \u062c\u0645\u0644\u0647 \u062e\u0627\u0645\u0648\u0634 \u0634\u062f"));
                Analytics.INSTANCE.capture("player_pause_each_line_toggled", MapsKt.mapOf(new Pair("on", playerViewModel.isPauseEachLine())));
                return unit;
            case 3:
                playerViewModel.getSubtitleHidden().setValue(true);
                // Marks subtitles hidden first, then clears the primary subtitle.
                playerViewModel.setPrimarySubtitle(null);
                return unit;
            case 4:
                // prepare runs only in STATE_IDLE, so a buffering, ready or ended player is left
                // alone.
                if (playerViewModel.getPlayer().getPlaybackState() == Player.STATE_IDLE) {
                    playerViewModel.getPlayer().prepare();
                }
                return unit;
            case 5:
                playerViewModel.seekTo(playerViewModel.getPendingSeekMs().getValue(), true);
                return unit;
            case 6:
                // Variants 6 and 7 differ only in the sign of the 250 step passed to
                // adjustSubtitleOffset.
                playerViewModel.adjustSubtitleOffset(-250L);
                return unit;
            case 7:
                playerViewModel.adjustSubtitleOffset(250L);
                return unit;
            default:
                // Sets the offset straight to 0, shows a toast, then refreshes the subtitle
                // session.
                playerViewModel.getSubtitleOffsetMs().setLongValue(0L);
                playerViewModel.showToast(new ToastMessage("\u0632\u0645\u0627\u0646 \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633: \u06f0"));
                playerViewModel.updateSubtitleSession();
                return unit;
        }
    }
}
