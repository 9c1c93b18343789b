// Facade: Compose's SoftwareKeyboardController under the obfuscated name LinkListContent uses.
package F0

typealias q0_2 = androidx.compose.ui.platform.SoftwareKeyboardController
