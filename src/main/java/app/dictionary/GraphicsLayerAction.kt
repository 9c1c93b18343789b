package app.dictionary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Fades the scrim with the sheet: its alpha is [target]'s value scaled by [animV]. */
internal class GraphicsLayerAction(
    val target: Animatable<Float, AnimationVector1D>,
    val animV: Float,
) : (GraphicsLayerScope) -> Unit {
    /**
     * target.value is read while drawing the layer, so the alpha follows the animation frame by
     * frame.
     */
    override fun invoke(scope: GraphicsLayerScope) {
        // For example, a value of 0.6 with animV 0.5 gives alpha 0.3.
        scope.alpha = target.value * animV
    }
}
