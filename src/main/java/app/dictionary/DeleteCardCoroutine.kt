package app.dictionary

/**
 * Makes sure the on-device dictionary is installed, then looks [word] up in the session store.
 */
suspend fun loadFromDictionary(repository: LookupViewModel, word: String): Any? {
    // The install step runs before every lookup.
    DictionaryInstaller.instance.install(repository.appContext)
    return repository.sessionStore.lookup(word)
}

/**
 * Deletes the saved card row with [cardId] from the writable database.
 */
suspend fun deleteCard(repository: LookupViewModel, cardId: String) {
    val db = repository.database
    // cardId is a bound argument, so it needs no escaping. An unmatched id deletes zero rows.
    db.writableDatabase.delete("saved", "card_id = ?", arrayOf(cardId))
}
