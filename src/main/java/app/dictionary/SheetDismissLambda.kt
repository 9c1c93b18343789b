/*
 * Decides on drag release whether the word sheet closes or springs back, comparing the current
 * pixel drag offset with a dp threshold converted through the density.
 */
package app.dictionary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Drag-release handler of the word sheet: past 96dp the sheet is dismissed,
 * otherwise the offset animates back to zero.
 */
private class SheetDismissLambda(
    val density: Density,
    val offsetAnimatable: MutableFloatState,
    val scope: CoroutineScope,
    val sheetAnimatable: Animatable<Float, AnimationVector1D>,
    val alphaSource: Animatable<Float, AnimationVector1D>,
    val controller: WordController
) {
    suspend operator fun invoke(dragScope: CoroutineScope, velocity: Float) {
        // The pixel threshold scales with density: at density 2, 96dp is 192 px, so an offset of
        // 200 dismisses.
        if (offsetAnimatable.floatValue > with(density) { 96.dp.toPx() }) {
            dismiss(scope, sheetAnimatable, alphaSource, controller)
        } else {
            // A fresh Animatable starts at the current offset and writes each frame's value back
            // into the float state over 160 ms.
            Animatable(offsetAnimatable.floatValue).animateTo(0f, tween(160)) {
                offsetAnimatable.floatValue = value
            }
        }
    }
}
