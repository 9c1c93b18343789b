package androidx.media3.exoplayer.video

import android.content.Context
import secure.SecurePrefs

/** The app's own helper (placed under this name by the obfuscator): drops unreadable account prefs. */
object i_2 {
    /** Deletes the encrypted prefs file and its key, so they can be made anew. */
    @JvmStatic
    fun g(context: Context) {
        SecurePrefs.delete(context)
    }
}
