package app.compose.lambdas

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/** Lambdas bound to two values; [kind] selects the body. Kind 7: a word's width in pixels with a measurer and style. */
class BoundLambda(val kind: Int, val first: Any?, val second: Any?) : (Any?) -> Int {
    override fun invoke(p1: Any?): Int = when (kind) {
        7 -> (first as TextMeasurer).measure(p1.toString(), second as TextStyle).size.width
        else -> 0
    }
}
