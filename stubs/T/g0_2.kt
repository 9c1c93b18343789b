// Stands for androidx.compose.runtime's snapshot int state (mutableIntStateOf) under its obfuscated name;
// g() reads and i(n) writes intValue (a facade).
package T

class g0_2(value: Int) : androidx.compose.runtime.MutableIntState by androidx.compose.runtime.mutableIntStateOf(value) {
    fun g(): Int = intValue
    fun i(value: Int) { intValue = value }
}
