// Stands for androidx.core.view.WindowInsetsControllerCompat: hides and shows system bars through the platform WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/**
 * Unlike the library, which also uses the view, this stub reads only window.insetsController; when
 * that is null each call does nothing and the getters give BEHAVIOR_DEFAULT or false.
 */
class WindowInsetsControllerCompat(private val window: Window, @Suppress("unused") private val view: View) {
    private val controller: WindowInsetsController? get() = window.insetsController

    fun hide(types: Int) { controller?.hide(types) }

    fun show(types: Int) { controller?.show(types) }

    var systemBarsBehavior: Int
        get() = controller?.systemBarsBehavior ?: BEHAVIOR_DEFAULT
        set(value) { controller?.systemBarsBehavior = value }

    var isAppearanceLightStatusBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun appearance(flag: Int) = (controller?.systemBarsAppearance ?: 0) and flag != 0

    private fun setAppearance(flag: Int, on: Boolean) {
        controller?.setSystemBarsAppearance(if (on) flag else 0, flag)
    }

    companion object {
        const val BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
