// Facade: the Compose runtime's mutableStateOf under the name the app uses.
package runtime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object Effects {
    @JvmStatic
    fun <T> stateOf(value: T): MutableState<T> = mutableStateOf(value)
}
