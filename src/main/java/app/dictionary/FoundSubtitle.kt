/*
 * Holds one subtitle search result: file, language, release, download count and match flags.
 */
package app.dictionary

data class FoundSubtitle(
    val fileId: Long,
    val fileName: String,
    val language: String,
    val release: String,
    val downloads: Int,
    val hearingImpaired: Boolean,
    val hashMatch: Boolean,
)
