// Stands for the string-join helper that DocumentFiles.parseDimensions calls: the two numbers with the given separator and suffix.
package ui

object ComposeLayoutHelper {
    fun formatPair(first: Int, second: Int, separator: String, suffix: String): String = "$first$separator$second$suffix"
}
