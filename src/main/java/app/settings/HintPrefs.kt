/*
 * Records that the gesture hint was shown. apply saves to disk asynchronously, and this class only
 * ever sets the flag to true, never clears it.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

/** Whether the player's gesture hint was seen, kept in the player prefs under "seenGestureHint". */
class HintPrefs(context: Context) {
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    fun markGestureHintSeen() {
        prefs.edit().putBoolean("seenGestureHint", true).apply()
    }
}
