// Stands for androidx.compose.runtime.MutableState under its obfuscated name (a facade).
package T

typealias j0_2<T> = androidx.compose.runtime.MutableState<T>
