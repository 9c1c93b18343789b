// Stands for androidx.browser's API 36 helper of the Custom Tab's ActivityOptions (ActivityOptionsApi36).
package compat

import android.app.ActivityOptions

object ActivityOptionsApi36 {
    /** Whether touches outside a partial Custom Tab reach the app; the API 36 call is looked up, as android-all here is API 35. */
    fun configure(options: ActivityOptions, enabled: Boolean) {
        ActivityOptions::class.java.getMethod("setAllowPassThroughOnTouchOutside", Boolean::class.javaPrimitiveType)
            .invoke(options, enabled)
    }
}
