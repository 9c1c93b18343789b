package app.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

/**
 * Player-side preferences: the anonymous install id and the last-opened remote links.
 */
class PlayerPrefs(context: Context) {

    /**
     * The application context keeps these prefs from holding on to a short-lived Activity.
     */
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    /** A stable anonymous id for this install, generated once and persisted. */
    fun getInstallId(): String = prefs.getString("installId", null) ?: UUID.randomUUID().toString().also {
        // The edit block applies asynchronously, yet later reads in this process see the new id at
        // once.
        prefs.edit { putString("installId", it) }
    }

    /** The last-opened remote links, one per line, blank lines skipped. */
    fun getRecentLinks(): List<String> =
        prefs.getString("recentLinks", null)?.split('\n')?.filter { !it.isBlank() } ?: emptyList()

}
