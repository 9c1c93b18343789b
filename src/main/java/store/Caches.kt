/*
 * A WordCache names a private SharedPreferences file. of() opens it as a Store that reads or
 * replaces its single "words" string set. entries() gives an empty set when nothing is saved, and
 * replace() overwrites the whole set asynchronously through apply().
 */
package store

import android.content.Context

/** Small word caches kept in the app's prefs. */
object Caches {

    /** The words of the account's box as last synced. */
    val recent = WordCache("recent_words")

    class WordCache(private val name: String) {
        fun of(context: Context) = Store(context.getSharedPreferences(name, Context.MODE_PRIVATE))
    }

    class Store(private val prefs: android.content.SharedPreferences) {
        fun entries(): Set<String> = prefs.getStringSet("words", null).orEmpty()

        fun replace(words: Set<String>) {
            prefs.edit().putStringSet("words", words).apply()
        }
    }
}
