// Stand-in for the Rive runtime's initialiser: no Rive native library is served here, so there is nothing to load.
package app.rive.runtime.kotlin.core

import android.content.Context

object Rive {
    fun init(context: Context) = Unit
}
