// Facade: kotlin.ranges.IntRange under the obfuscated name the player files use.
package b4

typealias d_2 = kotlin.ranges.IntRange
