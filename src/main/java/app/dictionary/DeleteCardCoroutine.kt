package app.dictionary

import android.database.sqlite.SQLiteDatabase

/**
 * Makes sure the on-device dictionary is installed, then looks [word] up in the session store.
 */
suspend fun loadFromDictionary(repository: LookupViewModel, word: String): Any? {
    // The install step runs before every lookup.
    DictionaryInstaller.install(repository.appContext)
    return repository.localDictionary.lookup(word)
}

/**
 * Deletes the saved card row with [cardId] from the writable database.
 */
suspend fun deleteCard(repository: LookupViewModel, cardId: String) {
    val db = repository.database
    // cardId is a bound argument, so it needs no escaping. An unmatched id deletes zero rows.
    db.writableDatabase.delete("saved", "card_id = ?", arrayOf(cardId))
}

/**
 * Links a saved card to its scene in the local "saved" table.
 */
suspend fun saveCard(scene: SceneRef?, lookup: LookupViewModel, cardId: String, draft: CardDraft) {
    // Without a scene nothing is saved.
    val saveRef = scene ?: return
    val database = lookup.database
    val media = saveRef.mediaKey
    val start = saveRef.startMs
    val end = saveRef.endMs
    val sentence = draft.contextSentence
    val now = System.currentTimeMillis()
    // CONFLICT_REPLACE: an existing row that conflicts is replaced.
    database.writableDatabase.insertWithOnConflict(
        "saved",
        null,
        android.content.ContentValues().apply {
            put("card_id", cardId)
            put("media_key", media)
            put("word", draft.word)
            put("start_ms", start)
            put("end_ms", end)
            put("sentence", sentence)
            put("created_at", now)
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )
}
