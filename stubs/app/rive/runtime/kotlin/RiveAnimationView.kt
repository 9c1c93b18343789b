// Stands for the Rive runtime view (app.rive.runtime.kotlin.RiveAnimationView): a plain View; no Rive file or animation is served here, so play does nothing.
package app.rive.runtime.kotlin

import android.content.Context
import android.view.View

class RiveAnimationView(context: Context) : View(context) {
    /** Would play the named animation or state machine. */
    fun play(animationName: String) {}

    /** Would resume the current animations. */
    fun play() {}
}
