// Facade: a Compose MutableState<Boolean> under the obfuscated name ChatTextLayout uses.
package T

typealias b0_2 = androidx.compose.runtime.MutableState<Boolean>
