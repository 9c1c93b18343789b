/*
 * For kind 7, returns the rendered width in pixels of a word's text, measured with the bound
 * TextMeasurer and TextStyle; any other kind returns 0.
 */
package app.compose.lambdas

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/** Lambdas bound to two values; [kind] selects the body. Kind 7: a word's width in pixels with a measurer and style. */
class BoundLambda(val kind: Int, val first: Any?, val second: Any?) : (Any?) -> Int {
    override fun invoke(word: Any?): Int = when (kind) {
        7 -> (first as TextMeasurer).measure(word.toString(), second as TextStyle).size.width
        else -> 0
    }
}
