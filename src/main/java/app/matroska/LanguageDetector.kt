/*
 * Maps a subtitle label to "fa" or "en" by LanguageUtils' file-name checks, Farsi first, else
 * null.
 */
package app.matroska

/** The language a subtitle's label or file name tells, when it tells one. */
object LanguageDetector {
    fun fromLabel(label: String): String? = when {
        LanguageUtils.isFarsiFileName(label) -> "fa"
        LanguageUtils.isEnglishFileName(label) -> "en"
        else -> null
    }
}
