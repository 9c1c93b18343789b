package screen

import app.media.VideoFolder
import app.playback.AppConfig
import app.playback.WatchEntry

/** What the home screen shows. */
data class MainUiState(
    val hasPermission: Boolean,
    val loading: Boolean,
    val folders: List<VideoFolder>,
    val history: List<WatchEntry>,
    val askAllFiles: Boolean,
    val recentLinks: List<String>,
    val update: AppConfig?,
) {
    /** The ways to open a video that the header's open button offers. */
    val choices: List<String>
        get() = OPEN_CHOICES

    companion object {
        val OPEN_CHOICES = listOf("باز کردن فایل", "پخش از لینک")

        /**
         * A copy in which each field whose bit is set in [mask] (bit 0 hasPermission … bit 6
         * update) keeps the value of [state]; the others take the given value, and loading, which
         * has no argument, becomes false.
         */
        @JvmStatic
        fun copyWith(
            state: MainUiState,
            hasPermission: Boolean,
            folders: List<VideoFolder>?,
            history: List<WatchEntry>?,
            askAllFiles: Boolean,
            recentLinks: List<String>?,
            update: AppConfig?,
            mask: Int,
        ): MainUiState = MainUiState(
            if (mask and 1 != 0) state.hasPermission else hasPermission,
            if (mask and 2 != 0) state.loading else false,
            if (mask and 4 != 0) state.folders else folders!!,
            if (mask and 8 != 0) state.history else history!!,
            if (mask and 16 != 0) state.askAllFiles else askAllFiles,
            if (mask and 32 != 0) state.recentLinks else recentLinks!!,
            if (mask and 64 != 0) state.update else update,
        )
    }
}
