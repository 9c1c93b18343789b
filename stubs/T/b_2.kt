// Stands for androidx.compose.runtime's top-level state functions under their obfuscated names (a facade).
package T

object b_2 {
    fun <V> t(value: V): androidx.compose.runtime.MutableState<V> = androidx.compose.runtime.mutableStateOf(value)
}
