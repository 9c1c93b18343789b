package app.player;

import androidx.compose.runtime.MutableState;

public final class PlaybackResetter {
    public final MutableState holdFlag;
    public final MutableState seekFlag;
    public final MutableState pauseFlag;
    public final ScreenArgs scope;
    public final PlayerViewModel scope_player;

    public PlaybackResetter(PlayerViewModel username, MutableState seekInfo, MutableState selectedLanguage, MutableState selectedTrackIndex, ScreenArgs state) {
        this.scope_player = username;
        this.holdFlag = seekInfo;
        this.seekFlag = selectedLanguage;
        this.pauseFlag = selectedTrackIndex;
        this.scope = state;
    }

    /**
     * Clears hold and seek state; playback resumes only if the pause flag was set.
     */
    public final void reset() {
        Boolean lineNumber = Boolean.FALSE;
        this.holdFlag.setValue(lineNumber);
        seekFlag.setValue(null);
        MutableState value2 = pauseFlag;
        // Must be read before the flag is cleared below; a null value fails on unboxing.
        if ((Boolean) value2.getValue()) {
            this.scope_player.getPlayer().play();
        }
        value2.setValue(lineNumber);
    }
}
