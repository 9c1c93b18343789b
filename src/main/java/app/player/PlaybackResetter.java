package app.player;

import runtime.StateHolder;

public final class PlaybackResetter {
    public final StateHolder holdFlag;
    public final StateHolder seekFlag;
    public final StateHolder pauseFlag;
    public final ScreenArgs scope;
    public final PlayerViewModel scope_player;

    public PlaybackResetter(PlayerViewModel username, StateHolder seekInfo, StateHolder selectedLanguage, StateHolder selectedTrackIndex, ScreenArgs state) {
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
        StateHolder value2 = pauseFlag;
        // Must be read before the flag is cleared below; a null value fails on unboxing.
        if ((Boolean) value2.getValue()) {
            this.scope_player.playerEngine.play();
        }
        value2.setValue(lineNumber);
    }
}
