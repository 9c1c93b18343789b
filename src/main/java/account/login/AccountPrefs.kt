/*
 * Forwards to SecurePrefs.delete with the caller's context, so the account prefs can be opened
 * again from nothing.
 */
package account.login

import android.content.Context
import secure.SecurePrefs

/** The app's own helper: drops unreadable account prefs. */
object AccountPrefs {
    /** Deletes the encrypted prefs file and its key, so they can be made anew. */
    @JvmStatic
    fun delete(context: Context) {
        SecurePrefs.delete(context)
    }
}
