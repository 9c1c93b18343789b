// Facade: Compose's FocusRequester under the obfuscated name LinkListContent uses.
package k0

typealias p_2 = androidx.compose.ui.focus.FocusRequester
