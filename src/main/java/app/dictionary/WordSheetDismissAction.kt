/*
 * Wraps the word sheet's dismiss call as a no-argument function that passes along its stored
 * scope, offset and alpha animatables and controller.
 */
package app.dictionary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private class WordSheetDismissAction(
    val scope: CoroutineScope,
    val offsetAnimatable: Animatable<Float, AnimationVector1D>,
    val alphaAnimatable: Animatable<Float, AnimationVector1D>,
    val controller: WordController,
    val kind: Int
) : () -> Unit {
    /**
     * Each call runs dismiss again with the same captured objects.
     */
    override fun invoke() {
        dismiss(scope, offsetAnimatable, alphaAnimatable, controller)
    }
}
