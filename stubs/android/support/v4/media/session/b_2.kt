// Facade: the obfuscated name of CoroutineContext.plus that the app calls.
package android.support.v4.media.session

import kotlin.coroutines.CoroutineContext

object b_2 {
    @JvmStatic
    fun w(first: CoroutineContext, second: CoroutineContext): CoroutineContext = first + second
}
