// Facade: androidx.core's ContextCompat.checkSelfPermission under the name the app uses.
package compat

import android.content.Context
import androidx.core.content.ContextCompat

object Checks {
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
