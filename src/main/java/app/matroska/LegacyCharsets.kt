/*
 * Resolves the windows-1256 and windows-1252 charsets once, when the object is first used.
 */
package app.matroska

import java.nio.charset.Charset

internal object LegacyCharsets {

    /** Arabic (Windows). */
    val windows1256: Charset = Charset.forName("windows-1256")

    val windows1252: Charset = Charset.forName("windows-1252")
}
