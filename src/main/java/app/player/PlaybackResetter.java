/*
 * Clears the hold flag and the seek value, resumes the player only if the pause flag was set, then
 * clears that flag.
 */
package app.player;

import androidx.compose.runtime.MutableState;

public final class PlaybackResetter {
    public final MutableState holdFlag;
    public final MutableState seekFlag;
    public final MutableState pauseFlag;
    public final PlayerHost screen;
    public final PlayerViewModel player;

    public PlaybackResetter(PlayerViewModel player, MutableState holdFlag, MutableState seekFlag, MutableState pauseFlag, PlayerHost screen) {
        this.player = player;
        this.holdFlag = holdFlag;
        this.seekFlag = seekFlag;
        this.pauseFlag = pauseFlag;
        this.screen = screen;
    }

    public final void reset() {
        this.holdFlag.setValue(Boolean.FALSE);
        seekFlag.setValue(null);
        // The pause flag must be read before it is cleared, or play() would never run; a null
        // value would throw when unboxed.
        if ((Boolean) this.pauseFlag.getValue()) {
            this.player.getPlayer().play();
        }
        this.pauseFlag.setValue(Boolean.FALSE);
    }
}
