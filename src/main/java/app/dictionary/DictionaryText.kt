/*
 * Text helpers for the dictionary: they find English words in mixed English and Persian text, turn
 * ASCII digits into Persian digits, and normalize or trim text for lookups. The regexes are
 * compiled once as object fields, except in normalize, which compiles its two patterns on every
 * call.
 */
package app.dictionary

object DictionaryText {

    private val latinLetterPattern  = Regex("[A-Za-z]")
    /**
     * Matches any Unicode letter outside A-Z and a-z, such as Persian letters or é.
     */
    private val nonLatinLetterPattern = Regex("[\\p{L}&&[^A-Za-z]]")
    /**
     * A run starts with a Latin letter or digit and may continue through spaces and common
     * punctuation, so "hello, world" matches as one run.
     */
    private val wordPattern         = Regex("[A-Za-z0-9][A-Za-z0-9 '’,.!?;:()\\-]*")
    private val persianArabicPattern = java.util.regex.Pattern.compile("[\\u0600-\\u06FF]")
    private val persianDigits       = charArrayOf('۰','۱','۲','۳','۴','۵','۶','۷','۸','۹')

    /** Returns true if the text has at least three characters and its last two characters are the same. */
    fun isDoubleEnding(text: String): Boolean {
        return text.length >= 3 && text[text.length - 1] == text[text.length - 2]
    }

    fun addIfTwoOrMore(word: String, list: java.util.ArrayList<String>) {
        // Skips one-character words and duplicates. contains scans the whole list.
        if (word.length >= 2 && !list.contains(word)) list.add(word)
    }

    fun extractEnglishWord(text: String): String? {
        if (!latinLetterPattern.containsMatchIn(text)) return null
        // Pure Latin text is returned whole and untrimmed. Only mixed text is scanned.
        if (!nonLatinLetterPattern.containsMatchIn(text)) return text
        // Returns the longest trimmed Latin run, and on ties the first one. For example, "hi سلام
        // hello" gives "hello".
        return wordPattern.findAll(text)
            .map { it.value.trim() }
            .filter { it.isNotEmpty() }
            .maxByOrNull { it.length }
    }

    /** Converts a number to a string and then converts its digits to Persian characters. */
    fun toPersianDigits(number: Int): String =
        buildString {
            for (c in number.toString()) {
                // number.toString() yields only ASCII digits and '-', so -12 becomes "-۱۲".
                append(if (Character.isDigit(c)) persianDigits[c - '0'] else c)
            }
        }

    /**
     * Unlike the Int version, this checks only the range 0 to 9, so digits already in another
     * script stay as they are.
     */
    fun toPersianDigits(text: String): String =
        buildString {
            for (c in text) {
                append(if (c in '0'..'9') persianDigits[c - '0'] else c)
            }
        }

    /** Splits the text on spaces and keeps the tokens that contain a Latin letter. */
    fun extractEnglishWords(text: String): java.util.ArrayList<String> {
        val words = java.util.ArrayList<String>()
        // Splits on single spaces only. Empty tokens from double spaces have no Latin letter and
        // are dropped.
        text.split(' ').forEach {
            if (latinLetterPattern.containsMatchIn(it)) words.add(it)
        }
        return words
    }

    /**
     * Keeps letters, digits, apostrophes, spaces and hyphens and turns every other character into
     * a space. Lowercasing uses the root locale, so the result does not depend on the device
     * language.
     */
    fun normalize(text: String): String {
        val cleaned = java.util.regex.Pattern.compile("[^\\p{L}\\p{N}' -]")
            .matcher(text).replaceAll(" ")
            .trim().lowercase(java.util.Locale.ROOT)
        // Punctuation becomes spaces before runs collapse: "Hi,  there!" becomes "hi there".
        return java.util.regex.Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ")
    }

    /**
     * Trims only at the ends: "«Hello!»" becomes "Hello", while the apostrophe in "don't" and
     * inner commas are kept.
     */
    fun stripPunctuation(text: String): String =
        text.trim(' ', '.', ',', '!', '?', ';', ':', '"', '“', '”', '«', '»', '(', ')', '[', ']', '-', '–', '—')
}
