/*
 * Holds one found subtitle's URI, optional name and optional language, and prints all three.
 */
package app.matroska

import android.net.Uri

data class FoundSubtitle(
    val uri: Uri,
    val name: String?,
    val language: String?,
) {
    override fun toString(): String = "Found(uri=$uri, name=$name, language=$language)"
}
