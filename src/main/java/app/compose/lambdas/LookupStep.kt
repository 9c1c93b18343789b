/*
 * Builds a query function over an open SQLite database. It tries each candidate headword in turn
 * and returns the first matching row, or null when none match or the list is empty. Each cursor is
 * closed by use before the next candidate, and any kind other than 2 reads the three-column row.
 */
package app.compose.lambdas

import android.database.sqlite.SQLiteDatabase
import app.dictionary.EnRow
import app.dictionary.FaRow

/**
 * The dictionary read for [candidates] in order: the first one with a row wins. Kind 2 reads the
 * English-Persian file into a [FaRow], kind 1 the English-English file into an [EnRow].
 */
fun lookupStep(kind: Int, candidates: List<String>): (SQLiteDatabase) -> Any? = { db ->
    val sql = if (kind == 2) {
        "SELECT headword, pos, phonetic, translation FROM words WHERE headword = ? LIMIT 1"
    } else {
        "SELECT pos, phonetic, example FROM words WHERE headword = ? LIMIT 1"
    }
    candidates.firstNotNullOfOrNull { word ->
        db.rawQuery(sql, arrayOf(word)).use { c ->
            when {
                !c.moveToFirst() -> null
                kind == 2 -> FaRow(c.getString(0), c.getString(1), c.getString(2), c.getString(3) ?: "")
                else -> EnRow(c.getString(0), c.getString(1), c.getString(2))
            }
        }
    }
}
