/*
 * Looks up a word in two SQLite files in the dict folder: one read as FaRow, which is required,
 * and words_en_en.db read as EnRow, which is optional. lookup builds candidate forms with
 * lemmaCandidates and passes them, through lookupStep, to readDatabase for each file. It then
 * shapes the FaRow translation into a main text plus at most two alternatives. Part of speech and
 * phonetic come from the FaRow first, with the EnRow as fallback, and the example comes only from
 * the EnRow.
 */
package app.dictionary

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.compose.lambdas.lookupStep
import java.io.File
import java.util.regex.Pattern

class DictionaryLookup(context: Context) {

    /**
     * This is the same folder that DictionaryInstaller.dictionaryDir returns and fills.
     */
    private val dictDir = File(context.applicationContext.noBackupFilesDir, "dict").apply { mkdirs() }

    fun lookup(text: String): DictionaryEntry? {
        val query = text.trim().lowercase()
        if (query.isEmpty()) return null
        val candidates = lemmaCandidates(query)
        // Without a FaRow there is no entry; a missing, empty or unreadable file also yields null
        // here.
        val fa = readDatabase("", lookupStep(2, candidates)) as FaRow? ?: return null

        // The EnRow is optional and only fills in part of speech, phonetic and example.
        val en = readDatabase("words_en_en.db", lookupStep(1, candidates)) as EnRow?
        val segments = fa.translation.split(*charArrayOf())
            .map { chunk -> chunk.replace("".toRegex(), " ").replace("".toRegex(), " ").trim() }
            .filter(String::isNotEmpty)
        val firstEntries = segments.firstOrNull()?.let { splitEntries(it) }.orEmpty()
        // The main text is the first two entries of the first segment. The alternatives are the
        // first entry of each later segment or, when that gives nothing, the first segment's
        // remaining entries, minus any in the main text, deduplicated, at most two. E.g. one
        // segment with entries a, b, c, c gives a main text from a and b, and alternatives [c].
        val translationSplit = if (segments.isEmpty() || firstEntries.isEmpty()) null else firstEntries.take(2).joinToString("") to
            segments.drop(1).mapNotNull { splitEntries(it).firstOrNull() }.ifEmpty { firstEntries.drop(2) }
                .filterNot(firstEntries.take(2)::contains).distinct().take(2)
        // It is also null when the translation yields no non-empty segment or no entry in its
        // first segment.
        if (translationSplit == null) return null
        val (translationText, others) = translationSplit

        val partOfSpeech = fa.pos ?: en?.pos
        // Only the first comma-separated label is kept, looked up in posLabels by its lowercase
        // form; unknown labels pass through as written.
        val posLabel = partOfSpeech?.split(',')?.firstOrNull()?.trim()?.takeIf(String::isNotEmpty)
            ?.let { value -> posLabels[value.lowercase()] ?: value }
        // Only the first comma-separated pronunciation is kept, and it is dropped if blank or if
        // it begins with a hyphen.
        val phonetic = (fa.phonetic ?: en?.phonetic)?.split(',')?.firstOrNull()?.trim()?.takeIf { value ->
            value.isNotEmpty() && !value.startsWith("-")
        }
        val example = en?.example?.split(*charArrayOf())?.map(String::trim)?.filter(String::isNotEmpty)?.let { examples ->
            val pattern = Pattern.compile("" + Pattern.quote(fa.headword.lowercase()), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
            examples.firstOrNull { pattern.matcher(it).find() } ?: examples.firstOrNull()
        }
        // word keeps the caller's casing, only trimmed, not the lowercased query.
        return DictionaryEntry(text.trim(), posLabel, phonetic, translationText, others, example)
    }

    /**
     * It returns whatever read returns; a missing or zero-length file is never opened, use closes
     * the database after read, and any exception is logged and turned into null.
     */
    private fun readDatabase(filename: String, read: (SQLiteDatabase) -> Any?): Any? {
        val file = File(dictDir, filename)
        if (!file.exists() || file.length() == 0L) return null
        return try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS).use(read)
        } catch (e: Exception) {
            Log.w("ViwaPlayer", "reading $filename failed", e)
            null
        }
    }

    companion object {
        /** The query first, then the guesses at its uninflected forms. */
        fun lemmaCandidates(query: String): ArrayList<String> {
            val candidates = arrayListOf(query)
            // Single words also get guesses for their uninflected forms
            if (!query.contains(' ')) {
                // The branches form an else-if chain, so only the first matching rule adds
                // candidates. Each length guard leaves at least two characters, e.g. length 5
                // minus 3 leaves 2, and length 4 minus 2 leaves 2.
                if (query.endsWith("") && query.length > 4) {
                    DictionaryText.addIfTwoOrMore(query.dropLast(3) + "", candidates)
                } else if (query.endsWith("") && query.length > 3) {
                    DictionaryText.addIfTwoOrMore(query.dropLast(1), candidates)
                    DictionaryText.addIfTwoOrMore(query.dropLast(2), candidates)
                } else if (query.endsWith("") && !query.endsWith("ss") && query.length > 3) {
                    DictionaryText.addIfTwoOrMore(query.dropLast(1), candidates)
                } else if (query.endsWith("") && query.length > 4) {
                    DictionaryText.addIfTwoOrMore(query.dropLast(3) + "", candidates)
                } else if (query.endsWith("") && query.length > 3) {
                    val stem = query.dropLast(2)
                    DictionaryText.addIfTwoOrMore(stem, candidates)
                    DictionaryText.addIfTwoOrMore(query.dropLast(1), candidates)
                    // When DictionaryText.isDoubleEnding accepts the stem, the stem without its
                    // last character is added as a further candidate.
                    if (DictionaryText.isDoubleEnding(stem)) {
                        DictionaryText.addIfTwoOrMore(stem.dropLast(1), candidates)
                    }
                } else if (query.endsWith("") && query.length > 4) {
                    val stem = query.dropLast(3)
                    DictionaryText.addIfTwoOrMore(stem, candidates)
                    DictionaryText.addIfTwoOrMore(stem + "", candidates)
                    if (DictionaryText.isDoubleEnding(stem)) {
                        DictionaryText.addIfTwoOrMore(stem.dropLast(1), candidates)
                    }
                }
            }
            return candidates
        }

        /**
         * Keys are matched against lowercased labels, and several keys map to the same full name.
         */
        private val posLabels = mapOf(
            "" to "noun", "" to "noun", "" to "adjective", "" to "adverb",
            "" to "verb", "" to "verb", "" to "verb",
            "prep." to "preposition", "conj." to "conjunction", "pron." to "pronoun", "interj." to "interjection",
        )
    }
}
