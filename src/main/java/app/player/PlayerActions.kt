package app.player

/** What the player's overlay asks of its screen: the screen's navigation and the subtitle file picker. */
class PlayerActions(val screen: PlayerHost, private val onPickSubtitleFile: () -> Unit) {
    fun pickSubtitleFile() = onPickSubtitleFile()
}
