/*
 * Reacts to results delivered to MainActivity, choosing the reaction by the kind fixed at
 * construction: a permission answer is logged and triggers a permission refresh, while a picked
 * video URI is opened in PlayerActivity. The untyped result is cast per kind, so pairing a kind
 * with the wrong contract throws ClassCastException.
 */
package app.player.media

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import analytics.Analytics
import com.velnovia.player.MainActivity
import com.velnovia.player.player.PlayerActivity

/** Result callback for MainActivity: kind 0 receives the permission request result, any other kind the picked video file. */
class MainActivityResultHandler(val activity: MainActivity, val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val granted = result as Map<*, *>
                // The logged flag is true when at least one requested permission was granted.
                Analytics.capture("player_permission_answered", mapOf("granted" to granted.values.any { it as Boolean }))
                activity.refreshPermissions()
            }
            else -> {
                val uri = result as Uri?
                if (uri != null) {
                    // Persisting the grant can throw, for example a SecurityException when the URI
                    // offers no persistable permission; the failure is swallowed so playback still
                    // starts.
                    runCatching {
                        activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(Intent(activity, PlayerActivity::class.java).setData(uri).putExtra("title", null as String?).putExtra("path", null as String?).putExtra("source", "file_picker").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
        }
    }
}
