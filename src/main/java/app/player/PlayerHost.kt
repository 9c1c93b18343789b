package app.player

import androidx.compose.runtime.MutableState

/** What the player screen needs from its host: the view model and the host's navigation. */
interface PlayerHost {
    val viewModel: PlayerViewModel

    fun back()

    fun toggleOrientation()

    companion object {
        fun readFlag(state: MutableState<Boolean>): Boolean = state.value
    }
}
