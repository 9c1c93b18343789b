/*
 * Applies the results of background work to the player and lookup view models. loadSubtitleResult
 * stores freshly fetched cues only if the track is still the primary one, and shows a toast when
 * an auto-advanced load comes back empty. showLookupResult builds the dictionary result panel,
 * falling back to an empty panel and an online lookup.
 */
package app.player

import app.dictionary.ContentEmpty
import app.dictionary.ContentReady
import app.dictionary.InBox
import app.dictionary.LexicalEntry
import app.dictionary.LexicalState
import app.dictionary.LexicalUi
import app.dictionary.LookupViewModel
import app.dictionary.NotInBox
import app.dictionary.ResultPanel
import app.dictionary.SaveAction
import app.matroska.Cue
import app.matroska.EmbeddedTrack
import app.matroska.SubtitleTrack
import app.media.MediaUris
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSubtitleResult(viewModel: PlayerViewModel, track: SubtitleTrack, autoAdvance: Boolean) {
    val segments: List<Cue> = viewModel.fetchSubtitles(track)
    val currentTrack: SubtitleTrack? = viewModel.primarySubtitle
    // The fetch suspends, so the primary track may have changed in the meantime; results for a
    // track that is no longer primary are dropped.
    if (currentTrack?.trackId != track.trackId) {
        return
    }
    viewModel.getEmbeddedTracksState().setValue(segments)
    viewModel.applyEmbeddedTrackSelection()
    // A toast is considered only for an empty result when autoAdvance is set.
    if (!segments.isEmpty() || !autoAdvance) {
        return
    }
    val currentMedia = viewModel.currentMedia
    // Embedded tracks of HTTP media are skipped without a toast.
    if (currentMedia != null && MediaUris.isHttpScheme(currentMedia.getUri()) && track.source is EmbeddedTrack) {
        return
    }
    viewModel.showToast(ToastMessage("این زیرنویس خوانده نشد"))
}

internal suspend fun showLookupResult(viewModel: LookupViewModel, word: String, fromSubtitle: Boolean) {
    // The dictionary lookup runs on the IO dispatcher; the saved-card check and the panel updates
    // run in the caller's context.
    val entry: LexicalEntry? = withContext(Dispatchers.IO) { viewModel.lookUpDictionary(word) }
    val savedCard = viewModel.findSavedCard(word)
    val saveAction: SaveAction = if (savedCard != null) InBox(savedCard) else NotInBox
    if (entry != null) {
        val ui = LexicalUi(entry.headword, entry.reading, null, entry.partOfSpeech, entry.definitions, entry.example, true, false)
        viewModel.setPanel(ResultPanel(LexicalState(word, fromSubtitle, ui, ContentReady, saveAction)))
        viewModel.logEvent("player_result_shown", Pair("result_source", "dictionary"))
        return
    }
    // Nothing in the local dictionary: show the empty state, then look further
    viewModel.setPanel(ResultPanel(LexicalState(word, fromSubtitle, null, ContentEmpty, saveAction)))
    viewModel.lookUpOnline(word)
}
