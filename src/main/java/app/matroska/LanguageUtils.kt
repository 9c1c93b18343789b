/*
 * Maps language codes and subtitle file names to English, Persian or other languages, producing
 * Persian-script display names.
 */
package app.matroska

import java.util.Locale

object LanguageUtils {
    /**
     * Case-insensitive; short codes must stand as whole words, while the spelled-out names may
     * appear anywhere.
     */
    val FARSI_PATTERN = Regex("(?i)(\\bfa\\b|\\bper\\b|\\bfas\\b|farsi|persian|فارسی|پارسی)")
    val ENGLISH_PATTERN = Regex("(?i)(\\ben\\b|\\beng\\b|english|انگلیسی)")

    fun languageName(code: String?): String? {
        if (code == null) return null
        return when {
            // English and Persian are checked first so regional forms like en-US map too; "und"
            // gives null and unlisted codes are returned unchanged.
            isEnglish(code) -> "انگلیسی"
            isPersian(code) -> "فارسی"
            else ->
                when (code.lowercase(Locale.ROOT)) {
                    "ar", "ara" -> "عربی"
                    "fr", "fre", "fra" -> "فرانسوی"
                    "de", "ger", "deu" -> "آلمانی"
                    "es", "spa" -> "اسپانیایی"
                    "tr", "tur" -> "ترکی"
                    "und" -> null
                    else -> code
                }
        }
    }

    fun isEnglish(code: String?): Boolean {
        val c = code?.lowercase(Locale.ROOT) ?: return false
        return c == "en" || c == "eng" || c.startsWith("en-")
    }

    fun isPersian(code: String?): Boolean {
        val c = code?.lowercase(Locale.ROOT) ?: return false
        return c == "fa" || c == "per" || c == "fas" || c.startsWith("fa-")
    }

    fun isEnglishFileName(name: String): Boolean {
        // Underscores and dots become spaces so word boundaries match: movie_fa.srt becomes movie
        // fa srt, which matches the fa alternative.
        val normalized = name.replace('_', ' ').replace('.', ' ')
        return ENGLISH_PATTERN.containsMatchIn(normalized)
    }

    fun isFarsiFileName(name: String): Boolean {
        val normalized = name.replace('_', ' ').replace('.', ' ')
        return FARSI_PATTERN.containsMatchIn(normalized)
    }
}
