/*
 * Reads and writes the lookup feature's local storage through the view model: dictionary lookups,
 * and saving or deleting card rows in the saved table. The functions are suspend but call the
 * database directly, so the caller's dispatcher decides which thread does the I/O.
 */
package app.dictionary

import android.database.sqlite.SQLiteDatabase

/**
 * Makes sure the on-device dictionary is installed, then looks [word] up in it.
 */
suspend fun loadFromDictionary(lookup: LookupViewModel, word: String): DictionaryEntry? {
    // The install step runs before every lookup.
    DictionaryInstaller.install(lookup.appContext)
    return lookup.localDictionary.lookup(word)
}

/**
 * Deletes the saved card row with [cardId] from the writable database.
 */
suspend fun deleteCard(lookup: LookupViewModel, cardId: String) {
    // cardId is a bound argument, so it needs no escaping. An unmatched id deletes zero rows.
    lookup.database.writableDatabase.delete("saved", "card_id = ?", arrayOf(cardId))
}

/**
 * Links a saved card to its scene in the local "saved" table.
 */
suspend fun saveCard(scene: SceneRef?, lookup: LookupViewModel, cardId: String, draft: CardDraft) {
    // Without a scene nothing is saved.
    if (scene == null) return
    // The time is read once per save, so a row replaced on conflict also gets the new created_at.
    val now = System.currentTimeMillis()
    // CONFLICT_REPLACE: an existing row that conflicts is replaced.
    lookup.database.writableDatabase.insertWithOnConflict(
        "saved",
        null,
        android.content.ContentValues().apply {
            put("card_id", cardId)
            put("media_key", scene.mediaKey)
            put("word", draft.word)
            put("start_ms", scene.startMs)
            put("end_ms", scene.endMs)
            put("sentence", draft.contextSentence)
            put("created_at", now)
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )
}
