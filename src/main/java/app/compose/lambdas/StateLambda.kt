/*
 * For kind 4, flips a shared Boolean state and ignores the word index, so two calls restore the
 * first value; other kinds do nothing.
 */
package app.compose.lambdas

import androidx.compose.runtime.MutableState

/** Lambdas over one state; [kind] selects the body. Kind 4: a long press holds the shown lines, or lets them go. */
class StateLambda(val state: MutableState<Boolean>, val kind: Int) : (Int) -> Unit {
    override fun invoke(wordIndex: Int) {
        when (kind) {
            4 -> state.value = !state.value
        }
    }
}
