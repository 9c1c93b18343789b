// Facade: Compose's TextStyle under the obfuscated name the player's text layouts use.
package P0

typealias P_2 = androidx.compose.ui.text.TextStyle
