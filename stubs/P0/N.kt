// Facade: Compose's TextMeasurer under the obfuscated name ChatTextLayout uses.
package P0

typealias N = androidx.compose.ui.text.TextMeasurer
