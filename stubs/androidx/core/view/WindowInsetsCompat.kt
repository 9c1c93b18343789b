// Stands for androidx.core.view.WindowInsetsCompat.Type: the system bar type masks (the platform's WindowInsets.Type values).
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat private constructor() {
    object Type {
        @JvmStatic fun statusBars(): Int = WindowInsets.Type.statusBars()
        @JvmStatic fun navigationBars(): Int = WindowInsets.Type.navigationBars()
        @JvmStatic fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
