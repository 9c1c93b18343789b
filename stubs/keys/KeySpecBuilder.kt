// Stand-in for security-crypto's MasterKey.Builder (AES256_GCM scheme): the key is a random secret in plain prefs.
package keys

import android.content.Context
import java.util.UUID

class KeySpecBuilder(private val context: Context) {

    fun defaultScheme(): KeySpecBuilder = this

    /** The master key, made on first use. */
    fun build(): MasterKey {
        val store = context.getSharedPreferences(KEYSTORE, Context.MODE_PRIVATE)
        // The real key lives in the Android Keystore; deleting this entry here makes build()
        // create another.
        val secret = store.getString(ALIAS, null) ?: UUID.randomUUID().toString().also {
            store.edit().putString(ALIAS, it).commit()
        }
        return MasterKey(secret)
    }

    class MasterKey(val secret: String)

    companion object {
        const val KEYSTORE = "stub_keystore"
        const val ALIAS = "_androidx_security_master_key_"
    }
}
