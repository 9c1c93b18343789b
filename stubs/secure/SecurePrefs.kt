// Stand-in for security-crypto's EncryptedSharedPreferences: plain SharedPreferences that refuse to open under another master key.
package secure

import android.content.Context
import android.content.SharedPreferences
import keys.KeySpecBuilder
import java.security.GeneralSecurityException

object SecurePrefs {

    const val FILE = "account_prefs"
    private const val KEYSET = "__androidx_security_crypto_encrypted_prefs_keyset__"

    /** Opens the prefs; throws when they were written under a master key that is gone. */
    fun create(context: Context, key: KeySpecBuilder.MasterKey): SharedPreferences {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        when (prefs.getString(KEYSET, null)) {
            // The library stores encrypted Tink keysets in this file; this stub stores the master
            // secret itself in plain text.
            null -> prefs.edit().putString(KEYSET, key.secret).commit()
            key.secret -> Unit
            else -> throw GeneralSecurityException("keyset cannot be decrypted")
        }
        return prefs
    }

    /** Deletes the prefs and their master key. */
    fun delete(context: Context) {
        context.deleteSharedPreferences(FILE)
        context.getSharedPreferences(KeySpecBuilder.KEYSTORE, Context.MODE_PRIVATE).edit()
            .remove(KeySpecBuilder.ALIAS).commit()
    }
}
