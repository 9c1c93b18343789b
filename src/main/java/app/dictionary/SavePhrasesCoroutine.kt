package app.dictionary

/**
 * Saves each phrase in turn, marking its entry Saving and then Saved. The first failure
 * marks that entry Idle and stops the batch. Afterwards the batch-saving flag is cleared
 * and either the saved state or the save error is shown.
 */
suspend fun savePhrases(
    items: List<IndexedValue<ChipUi>>,
    repository: LookupViewModel,
    params: SentenceUi,
) {
    val saved = ArrayList<Pair<String, Any?>>()
    var failed: FailureException? = null
    // Items are saved in order; entries after a failure keep their current state.
    for ((idx, chip) in items) {
        repository.setEntryState(idx, EntryState.Saving)
        try {
            val text = chip.phrase.text
            val request = repository.buildSaveRequest(chip, params.text)
            val outcome = repository.saveWord(request)
            saved.add(Pair(text, outcome))
            repository.setEntryState(idx, EntryState.Saved)
        } catch (e: Exception) {
            repository.setEntryState(idx, EntryState.Idle)
            // The break means at most one failure is ever recorded.
            failed = repository.toFailure(e)
            break
        }
    }

    val s1 = repository.uiState
    // savingAll is reset whatever the outcome, but only for a SentenceState whose state is Ready.
    if (s1 is SentenceState) {
        val u = s1.ui
        val ready = u.state
        val base = if (ready is Ready) {
            u.copy(state = ready.copy(savingAll = false))
        } else {
            u
        }
        repository.setUiState(SentenceState(base))
    }
    val failure = failed
    // An empty list, or a failure after earlier saves, skips this branch; the saved count is then
    // not shown.
    if (failure == null && saved.isNotEmpty()) {
        repository.logEvent("player_saved", Pair("kind", "phrases"), Pair("count", saved.size))
        // One phrase uses its text. Three saved phrases give the count through digitsToPersian
        // plus the fixed suffix.
        val label = if (saved.size == 1) saved[0].first
        else DictionaryText.digitsToPersian(saved.size) + " عبارت"
        // With one saved and no failure, items holds exactly that one chip.
        val fa = if (saved.size == 1) items.first().value.phrase.translation else "از همین جمله"
        repository.setUiState(
            SavedState(
                label = label,
                fa = fa,
                isEnglishLabel = saved.size == 1,
                cardIds = saved,
                previous = repository.uiState,
            )
        )
        return
    }
    val s2 = repository.uiState
    if (s2 is SentenceState) {
        // This is also reached for an empty list, where failure is null.
        val msg = repository.errorMessage(failure)
        repository.setUiState(SentenceState(s2.ui.copy(saveError = msg)))
    }
}
