/*
 * Bundles a text with a truncated flag and an original length.
 */
package app.dictionary

internal data class Cut(
    val text: String,
    val truncated: Boolean,
    val originalLength: Int,
)
