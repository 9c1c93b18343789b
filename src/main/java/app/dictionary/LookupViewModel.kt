/*
 * Runs the word, phrase and sentence lookup sheet shown over playback, keeping one ContentState in
 * uiState that the UI reads and that every public action replaces with a fresh copy. Word and
 * phrase lookups try the local dictionary on IO and fall back to a server explanation. Sentence
 * lookups ask the server to split the text into chips that can be saved as flashcards. Actions
 * that need a session park themselves in pendingAction, and onSignedIn replays them once
 * AuthManager.session emits a user. Async results are re-checked against the current state before
 * they are written, so a late answer cannot overwrite a newer screen.
 */
package app.dictionary

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.velnovia.player.account.LimitKind
import account.login.AuthManager
import account.login.Session
import analytics.Analytics
import app.player.PlaybackResetter
import app.playback.WatchDatabase
import app.subtitles.SubtitleApiClient
import com.velnovia.player.player.PlayerActivity
import com.velnovia.player.util.Links
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All coroutines are launched in the given scope. The actions object supplies the screen used for
 * login and links, and reset() is called when the sheet closes.
 */
class LookupViewModel(context: Context, val scope: CoroutineScope, private val actions: PlaybackResetter) {
    /**
     * Surrounding text sent along with explain requests and stored as a card's context sentence;
     * null when no context was captured.
     */
    var contextText: String? = null
    /** The scene the looked-up text comes from; a saved card is linked to it. */
    var scene: SceneRef? = null
    /**
     * Holds the delayed-indicator job, so a newer showProgressSoon or hideProgress can cancel it
     * before it sets progressShown.
     */
    var progressJob: Job? = null

    /** Runs again once the user has signed in. */
    var pendingAction: (() -> Unit)? = null
    /**
     * Kept as the application context, which lives as long as the process, instead of the passed
     * context.
     */
    val appContext: Context = context.applicationContext
    val localDictionary = DictionaryLookup(appContext)
    val speaker = WordSpeaker(appContext)
    val database = WatchDatabase.getInstance(appContext)
    /**
     * Starts as Hidden; setState is the only writer in this class.
     */
    val uiState = mutableStateOf<ContentState>(Hidden)
    val progressShown = mutableStateOf(false)
    /**
     * Read once at construction; toggleAccent flips it and writes the same key back.
     */
    val ukAccent = mutableStateOf(
        appContext.applicationContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getBoolean("accentUk", false),
    )
    /**
     * Raw input that lookupInput parses; retry and the relookups after sign-in read it again
     * instead of the shown headword.
     */
    var inputText: String = ""
    /**
     * Attached to every analytics event by logEvent.
     */
    var selectionSource: String = "tap"
    var mode: LookupMode = LookupMode.Word

    /**
     * Collection runs for the life of scope. onSignedIn returns early while the sheet is Hidden,
     * so a sign-in with nothing shown changes nothing.
     */
    init {
        // Signing in runs what waited for it.
        scope.launch { AuthManager.session.collect { if (it != null) onSignedIn() } }
    }

    /** Asks the AI about a word or phrase; a signed-out user is asked to sign in instead. */
    private suspend fun requestExplanation(text: String) {
        // The session is checked before any network call; the prompt is only written onto a word
        // screen.
        if (currentUser() == null) {
            (currentState() as? Lexical)?.let {
                setState(Lexical(it.ui.copy(aiBlocked = ExplainLoginRequired)))
            }
            logEvent("player_login_prompted", "reason" to "ai")
            return
        }
        // The indicator appears only if the call takes longer than 300 ms, and the finally block
        // hides it on every exit, including the stale-answer returns.
        showProgressSoon()
        try {
            // Suspends; the user may open another word or close the sheet before it returns.
            val explanation = api().explainPhrase(text, contextText)
            // A late answer for a word no longer shown is dropped.
            if ((currentState() as? Lexical)?.ui?.headword != text) return
            (currentState() as? Lexical)?.let { current ->
                setState(
                    Lexical(
                        current.ui.copy(
                            entry = LexicalEntry(
                                null,
                                null,
                                explanation.kind,
                                explanation.translation,
                                explanation.otherMeanings,
                                explanation.example,
                                false,
                                true,
                            ),
                            aiBlocked = null,
                        ),
                    ),
                )
            }
            logEvent("player_result_shown", "result_source" to "ai")
        } catch (e: Exception) {
            // Same staleness rule on the failure path, so an error for an abandoned word leaves
            // the current screen untouched.
            if ((currentState() as? Lexical)?.ui?.headword != text) return
            // Sign-in and quota failures only mark aiBlocked and keep the word screen. Network and
            // other failures replace it with a Failed screen.
            when (e.toFailure()) {
                is SignedOutException ->
                    (currentState() as? Lexical)?.let {
                        setState(Lexical(it.ui.copy(aiBlocked = ExplainLoginRequired)))
                    }
                is QuotaException -> {
                    (currentState() as? Lexical)?.let {
                        setState(Lexical(it.ui.copy(aiBlocked = QuotaReached)))
                    }
                    logEvent("player_quota_hit")
                }
                is NetworkException -> showFailure(text, offline = true)
                else -> showFailure(text, offline = false)
            }
        } finally {
            hideProgress()
        }
    }

    /** Saves a word on the server and marks it as saved locally; returns the saved id. */
    private suspend fun save(request: CardDraft): String {
        // A session lost between the caller's check and this call ends in the caller's catch, like
        // any other save failure.
        if (currentUser() == null) throw SignedOutException()
        // Each call makes a new request id, so a save tried again through a new call is sent with
        // a different id.
        val requestId = UUID.randomUUID().toString()
        // The server call comes first. If it throws, nothing is written locally and boxWords stays
        // as it was.
        val id = api().createFlashcard(request, requestId)
        withContext(Dispatchers.IO) {
            saveCard(request.scene, this@LookupViewModel, id, request)
        }
        // Updates the in-memory set that savedStateFor reads. Both sides use normalize, so they
        // match the same forms of a word.
        AuthManager.boxWords.value = AuthManager.boxWords.value + DictionaryText.normalize(request.word)
        return id
    }

    /** A word already in the box, with its stage from the flashcards list when the server answers. */
    private suspend fun savedStateFor(text: String): SaveAction? {
        // The local set decides whether the word is saved; the network is used only to fill in its
        // stage.
        if (AuthManager.boxWords.value.contains(DictionaryText.normalize(text))) {
            // Only the first 200 flashcards are searched. A failed fetch, or a word beyond those
            // 200, still gives InBox, with a null box.
            val box = runCatching {
                api().fetchFlashcards(0, 200).firstOrNull { DictionaryText.normalize(it.word) == DictionaryText.normalize(text) }?.box
            }.getOrNull()
            return InBox(LeitnerStatus(box))
        }
        return null
    }

    /** A chip for the selected text itself, unless it is long, truncated or already among the items. */
    private fun selectionChip(bounded: Cut, analysis: Ready): ChipUi? {
        // Example: a 15-word selection, or one cut by submitText, gets no chip; an 8-word
        // selection not already among the items gets one.
        if (!bounded.truncated && DictionaryText.extractEnglishWords(bounded.text).size <= 12) {
            val key = DictionaryText.normalize(bounded.text)
            if (analysis.chips.any { DictionaryText.normalize(it.phrase.text) == key }) return null
            // The selection chip uses the whole analysis translation as its meaning and is marked
            // isSelection, which saveAll skips.
            return ChipUi(SentencePhrase(DictionaryText.stripPunctuation(bounded.text), PhraseType.Other, analysis.translation), ChipStatus.Idle, true)
        }
        return null
    }

    /**
     * Chooses between two fixed messages: one for network failures and one for every other
     * failure.
     */
    private fun saveErrorMessage(failure: FailureException): String {
        if (failure is NetworkException) {
            return "\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
        }
        return "\u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"
    }

    /**
     * Any IOException counts as a network failure. Any other exception that is not already a
     * FailureException becomes ServerException(0).
     */
    private fun Exception.toFailure(): FailureException = when (this) {
        is FailureException -> this
        is IOException -> NetworkException(this)
        else -> ServerException(0)
    }

    private fun currentUser(): Session? = AuthManager.session.value

    /**
     * A new client is built for each call with the session current at that moment, so calls made
     * after sign-in use the new session.
     */
    private fun api() = SubtitleApiClient(appContext, currentUser(), null)

    fun add() {
        val ui = (currentState() as? Lexical)?.ui ?: return
        val entry = ui.entry ?: return
        // The explanation goes into the card only when it has already loaded.
        val explanation = (ui.explain as? ExplanationReady)?.text
        val request = CardDraft(
            ui.headword,
            when (entry.kind) {
                PhraseType.Idiom -> "idiom"
                PhraseType.Grammar -> "grammar"
                PhraseType.Collocation -> "collocation"
                else -> "word"
            },
            entry.main,
            entry.pos,
            entry.phonetic,
            contextText,
            explanation,
            scene,
        )
        if (currentUser() == null) {
            // A function reference, so on replay add reads the state again and saves whatever word
            // screen is shown then, or returns.
            pendingAction = ::add
            (currentState() as? Lexical)?.let {
                setState(Lexical(it.ui.copy(save = SaveLoginPrompt)))
            }
            logEvent("player_login_prompted", "reason" to "save")
            return
        }
        (currentState() as? Lexical)?.let {
            setState(Lexical(it.ui.copy(save = SaveInProgress)))
        }
        scope.launch {
            // On success the launch returns inside the try, so only a failure reaches the state
            // update below.
            val saveState = try {
                val id = save(request)
                // Saved: the "added" panel, whose undo brings back this word screen.
                setState(SavedState(ui.headword, entry.main, false, listOf(ui.headword to id), Lexical(ui)))
                return@launch
            } catch (e: Exception) {
                SaveFailed(saveErrorMessage(e.toFailure()))
            }
            (currentState() as? Lexical)?.let {
                setState(Lexical(it.ui.copy(save = saveState)))
            }
        }
    }

    /**
     * Chips are addressed by position, and only Idle chips are saved, so taps on a Saving or Saved
     * chip are ignored.
     */
    fun saveEntry(index: Int) {
        val ui = (currentState() as? SentenceState)?.ui ?: return
        val ready = ui.state as? Ready ?: return
        val chip = ready.chips.getOrNull(index) ?: return
        if (chip.status != ChipStatus.Idle) return
        val request = buildSaveRequest(chip, ui.text)
        if (currentUser() == null) {
            // On replay saveEntry re-reads the chips, so a changed list or a chip that is no
            // longer Idle stops it.
            pendingAction = { saveEntry(index) }
            (currentState() as? SentenceState)?.let {
                setState(SentenceState(it.ui.copy(askLogin = true)))
            }
            return
        }
        setEntryState(index, ChipStatus.Saving)
        scope.launch {
            try {
                save(request)
                setEntryState(index, ChipStatus.Saved)
            } catch (e: Exception) {
                // A failed save returns the chip to Idle so it can be tapped again, and the error
                // is shown at sentence level.
                setEntryState(index, ChipStatus.Idle)
                updateSentence { it.copy(saveError = saveErrorMessage(e.toFailure())) }
            }
        }
    }

    /** Counts distinct lookups per day for users without premium; returns false once the daily limit is reached. */
    private fun checkFreeLimit(text: String): Boolean {
        // Example: with a limit of 3 and three distinct texts already stored today, a fourth new
        // text is refused, while any of the three stored texts is still allowed.
        val isWord = mode == LookupMode.Word
        val kind = if (isWord) LimitKind.Meaning else LimitKind.Translation
        val limitKey = kind.key
        // Punctuation is stripped only in word mode before normalizing, so repeats are recognised
        // by their normalized form.
        val normalized = DictionaryText.normalize(if (isWord) DictionaryText.stripPunctuation(text) else text)
        val user = AuthManager.session.value
        val allowed: Boolean
        if (user != null && user.isPremium) {
            allowed = true
        } else {
            val prefs = appContext.applicationContext.getSharedPreferences("free_limits", Context.MODE_PRIVATE)
            // The day is the device's local date, formatted with US digits so the stored key
            // compares reliably.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            var used: Set<String> = emptySet()
            // Stored sets count only when they belong to today; on any other day the count starts
            // empty.
            if (prefs.getString("day", null) == today) {
                val stored = prefs.getStringSet(limitKey, null)
                if (stored != null) used = stored
            }
            val (updated, ok) = when {
                used.contains(normalized) -> used to true
                used.size < kind.dailyLimit -> (used + normalized) to true
                else -> used to false
            }
            allowed = ok
            // Prefs are written only when a new text was added. Repeats and refusals write
            // nothing.
            if (ok && updated != used) {
                val editor = prefs.edit()
                // On the first write of a new day, the sets of every limit kind are cleared, so
                // yesterday's set of the other kind does not carry over.
                if (prefs.getString("day", null) != today) {
                    editor.putString("day", today)
                    for (limitKind in LimitKind.entries) {
                        editor.remove(limitKind.key)
                    }
                }
                editor.putStringSet(limitKey, updated)
                editor.apply()
            }
        }
        if (allowed) return true
        // A refusal replaces the whole sheet with the limit screen.
        setState(LimitReached(kind, currentUser() != null))
        logEvent("player_free_limit_hit", "kind" to limitKey, "signed_in" to (currentUser() != null))
        return false
    }

    /** Shows the progress indicator after a short delay. */
    private fun showProgressSoon() {
        // Only one timer is pending at a time; an earlier one is cancelled before it can show the
        // indicator.
        progressJob?.cancel()
        progressShown.value = false
        progressJob = scope.launch {
            delay(300)
            progressShown.value = true
        }
    }

    fun buildSaveRequest(chip: ChipUi, sentence: String): CardDraft {
        val item = chip.phrase
        val type = when (item.kind) {
            PhraseType.Idiom -> "idiom"
            PhraseType.Grammar -> "grammar"
            PhraseType.Collocation -> "collocation"
            else -> "word"
        }
        // For the selection chip, the context is dropped when it equals the chip's own text. Other
        // chips fall back to the sentence when there is no contextText.
        val context = if (chip.isSelection) {
            contextText?.takeIf { it != item.text }
        } else {
            contextText ?: sentence
        }
        return CardDraft(item.text, type, item.meaningFa, contextSentence = context, aiContextualMeaning = null, scene = scene)
    }

    private fun hideProgress() {
        progressJob?.cancel()
        progressShown.value = false
    }

    /** Every event carries the lookup mode and how the text was selected. */
    private fun logEvent(event: String, vararg params: Pair<String, Any>) {
        val modeName = when (mode) {
            LookupMode.Word -> "word"
            LookupMode.Phrase -> "phrase"
            LookupMode.Sentence -> "sentence"
        }
        // Map addition lets the right side win, so mode and selection replace any params passed
        // with the same keys.
        Analytics.capture(event, params.toMap() + ("mode" to modeName) + ("selection" to selectionSource))
    }

    /**
     * Unlike requestExplanation, this fills only the explain field with the meaning text and
     * leaves entry and aiBlocked alone.
     */
    fun requestAiExplain() {
        val ui = (currentState() as? Lexical)?.ui ?: return
        logEvent("player_ai_explain_requested")
        if (currentUser() == null) {
            (currentState() as? Lexical)?.let {
                setState(Lexical(it.ui.copy(explain = ExplainLoginRequired)))
            }
            return
        }
        (currentState() as? Lexical)?.let {
            setState(Lexical(it.ui.copy(explain = ExplainLoading)))
        }
        scope.launch {
            val explain = try {
                ExplanationReady(api().explainPhrase(ui.headword, contextText).meaning)
            } catch (e: Exception) {
                // Failures other than quota show the retry link.
                if (e.toFailure() is QuotaException) QuotaReached else ExplanationFailed
            }
            // Only the word it was asked for takes the explanation.
            (currentState() as? Lexical)?.takeIf { it.ui.headword == ui.headword }?.let {
                setState(Lexical(it.ui.copy(explain = explain)))
            }
        }
    }

    private fun showFailure(text: String, offline: Boolean) {
        setState(Failed(text, offline))
        val reason = if (offline) "offline" else "server"
        logEvent("player_failed", "reason" to reason)
    }

    /**
     * Reads the state at call time; suspend code calls it again after each await instead of
     * keeping an older copy.
     */
    fun currentState(): ContentState = uiState.value

    /**
     * Requires actions.screen to be a PlayerActivity, as onPaywallTapped and openInApp also do.
     */
    fun onLoginTapped() {
        logEvent("player_login_tapped")
        (actions.screen as PlayerActivity).openLogin()
    }

    fun submitText(text: String) {
        if (mode == LookupMode.Sentence) {
            // Long sentences are cut at a sentence end in the second half, else at a space.
            val bounded = if (text.length <= 300) {
                Cut(text, false, text.length)
            } else {
                val slice = text.substring(0, 300)
                val end = slice.indexOfLast { it == '.' || it == '!' || it == '?' }
                var cut = 300
                if (end >= 150) {
                    cut = end + 1
                } else if (slice.lastIndexOf(' ') > 0) {
                    cut = slice.lastIndexOf(' ')
                }
                // originalLength keeps the length of the full text, not of the cut one.
                Cut(slice.substring(0, cut).trim(), true, text.length)
            }
            // Sentence analysis needs a session. The LoginRequired state is what onSignedIn uses
            // to start the lookup again.
            if (currentUser() == null) {
                setState(SentenceState(SentenceUi(bounded.text, bounded.truncated, SentenceAnalysis.LoginRequired)))
                logEvent("player_login_prompted", "reason" to "ai")
                return
            }
            setState(SentenceState(SentenceUi(bounded.text, bounded.truncated, SentenceAnalysis.Loading)))
            scope.launch {
                try {
                    val analysis = api().splitSentence(bounded.text)
                    // The selection chip, when there is one, is placed before the server's chips,
                    // so chip indices count it.
                    val chips = listOfNotNull(selectionChip(bounded, analysis)) + analysis.chips
                    updateSentence { it.copy(state = analysis.copy(chips = chips)) }
                } catch (e: Exception) {
                    showFailure(bounded.text, offline = e.toFailure() is NetworkException)
                }
            }
            return
        }
        // Word and phrase lookups have no login check here. Phrases skip the local dictionary and
        // always go to requestExplanation.
        val word = DictionaryText.stripPunctuation(text)
        val isPhrase = mode == LookupMode.Phrase
        scope.launch {
            val found = if (isPhrase) null else withContext(Dispatchers.IO) { loadFromDictionary(this@LookupViewModel, word) }
            val entry = found?.let { LexicalEntry(it.phonetic, it.pos, null, it.main, it.alts, it.example, it.example != null, false) }
            // savedStateFor may make a network call, so the word screen appears only after the
            // saved-state check finishes.
            setState(Lexical(LexicalUi(word, isPhrase, entry, ExplainAvailable, savedStateFor(word) ?: SaveAvailable)))
            if (entry == null) requestExplanation(word)
        }
    }

    fun onPaywallTapped() {
        logEvent("player_paywall_tapped")
        Links.open(actions.screen as PlayerActivity, "exampleapp://paywall")
    }

    fun lookupInput() {
        // Input with no English word shows NotEnglish; setState returns Unit, so this also ends
        // the function.
        val text = DictionaryText.extractEnglishWord(inputText) ?: return setState(NotEnglish(inputText))
        // The sheet is cleared before the limit check, which may replace it with LimitReached.
        setState(Hidden)
        if (checkFreeLimit(text)) {
            submitText(text)
        }
    }

    fun saveAll() {
        val ui = (currentState() as? SentenceState)?.ui ?: return
        val ready = ui.state as? Ready ?: return
        val pending = ready.chips
            .withIndex()
            .filter { it.value.status == ChipStatus.Idle && !it.value.isSelection }
        // Selection chips and chips already saving or saved are left out; with none left nothing
        // happens, not even a login prompt.
        if (pending.isEmpty()) return
        if (currentUser() == null) {
            pendingAction = ::saveAll
            (currentState() as? SentenceState)?.let {
                setState(SentenceState(it.ui.copy(askLogin = true)))
            }
            return
        }
        (currentState() as? SentenceState)?.let {
            // The state read here is the one checked at the top of the function, so the Ready cast
            // holds.
            setState(
                SentenceState(
                    it.ui.copy(state = (it.ui.state as Ready).copy(savingAll = true), saveError = null),
                ),
            )
        }
        scope.launch {
            var failure: FailureException? = null
            // Chips are saved one after another, and a failure does not stop the rest. Failed
            // chips stay Idle, and only the last failure is reported.
            for ((index, chip) in pending) {
                try {
                    save(buildSaveRequest(chip, ui.text))
                    setEntryState(index, ChipStatus.Saved)
                } catch (e: Exception) {
                    failure = e.toFailure()
                }
            }
            // savingAll is cleared only if a Ready sentence is still shown when the loop ends.
            updateSentence { current ->
                val currentReady = current.state as? Ready ?: return@updateSentence current
                current.copy(
                    state = currentReady.copy(savingAll = false),
                    saveError = failure?.let { saveErrorMessage(it) },
                )
            }
        }
    }

    /**
     * Does nothing unless a sentence screen in the Ready state is shown; other chips are copied
     * unchanged.
     */
    fun setEntryState(index: Int, status: ChipStatus) {
        updateSentence { ui ->
            val ready = ui.state as? Ready ?: return@updateSentence ui
            ui.copy(
                state = ready.copy(
                    chips = ready.chips.mapIndexed { i, chip -> if (i == index) chip.copy(status = status) else chip },
                ),
            )
        }
    }

    fun setState(state: ContentState) {
        uiState.value = state
    }

    /**
     * Does nothing when the current screen is not a sentence, so late sentence results are dropped
     * after the user has moved on.
     */
    fun updateSentence(transform: (SentenceUi) -> SentenceUi) {
        val content = currentState() as? SentenceState ?: return
        setState(SentenceState(transform(content.ui)))
    }

    /** Closes the sheet; playback resumes if the pick paused it. */
    fun dismiss() {
        setState(Hidden)
        actions.reset()
    }

    /** The failed lookup again. */
    fun retry() = lookupInput()

    /** After sign-in. */
    private fun onSignedIn() {
        // While the sheet is Hidden, pendingAction is kept rather than run or cleared.
        if (currentState() == Hidden) return
        // The action is taken out before anything runs, so a replay that needs sign-in again can
        // park a new action without losing it.
        val action = pendingAction
        pendingAction = null
        val currentUi = currentState()
        if (currentUi is Lexical) {
            val wordUi = currentUi.ui
            if (wordUi.save == SaveLoginPrompt) {
                setState(Lexical(wordUi.copy(save = SaveAvailable)))
            }
            // A new lookup is only started when one of the two results is still ExplainLoginRequired.
            if (wordUi.aiBlocked == ExplainLoginRequired || wordUi.explain == ExplainLoginRequired) {
                lookupInput()
            }
        } else if (currentUi is Failed) {
            // A Failed screen is looked up again only for premium users.
            if (currentUser()?.isPremium == true) {
                lookupInput()
            }
        } else if (currentUi is SentenceState) {
            val sentenceUi = currentUi.ui
            val state = sentenceUi.state
            // askLogin is cleared in either case, but only LoginRequired restarts the lookup.
            if (state == SentenceAnalysis.LoginRequired || sentenceUi.askLogin) {
                setState(SentenceState(sentenceUi.copy(askLogin = false)))
                if (state == SentenceAnalysis.LoginRequired) {
                    lookupInput()
                }
            }
        }
        // The parked action runs last, after the screen has been adjusted for the new session.
        action?.invoke()
    }

    /** "Later" on a login prompt: the pending save is dropped. */
    fun later() {
        // Clears both possible prompts; only the one matching the current screen changes anything.
        pendingAction = null
        val wordState = currentState() as? Lexical
        if (wordState != null) {
            setState(Lexical(wordState.ui.copy(save = SaveAvailable, saveError = null)))
        }
        val sentenceState = currentState() as? SentenceState
        if (sentenceState != null) {
            setState(SentenceState(sentenceState.ui.copy(askLogin = false)))
        }
    }

    fun undo() {
        val saved = currentState() as? SavedState ?: return
        val previous = saved.previous
        // A restored word screen gets its save button back. Any other previous state is shown as
        // it was.
        setState(if (previous is Lexical) Lexical(previous.ui.copy(save = SaveAvailable, saveError = null)) else previous)
        val count = saved.cardIds.size
        logEvent("player_save_undone", "count" to count)
        scope.launch {
            // Each card is deleted locally on IO before its word leaves boxWords and the remote
            // delete is sent.
            for ((word, cardId) in saved.cardIds.filterIsInstance<Pair<String, String>>()) {
                withContext(Dispatchers.IO) { deleteCard(this@LookupViewModel, cardId) }
                AuthManager.boxWords.value = AuthManager.boxWords.value - DictionaryText.normalize(word)
                // A failed remote delete is ignored; the card is already gone locally.
                runCatching { api().deleteFlashcard(cardId) }
            }
        }
    }

    /** A word of a quota-limited sentence: its dictionary entry. */
    fun selectWord(index: Int) {
        // Only a quota-limited sentence offers its words for selection; an index outside the list
        // does nothing.
        val word = ((currentState() as? SentenceState)?.ui?.state as? Quota)?.words?.getOrNull(index) ?: return
        scope.launch {
            val entry = withContext(Dispatchers.IO) { loadFromDictionary(this@LookupViewModel, word) }
            val saved = savedStateFor(word) != null
            // The entry is applied only if the sentence is still in the Quota state when the load
            // finishes.
            updateSentence { ui -> (ui.state as? Quota)?.let { ui.copy(state = it.copy(selected = word, entry = entry, saved = saved)) } ?: ui }
        }
    }

    fun addSelectedWord() {
        val ui = (currentState() as? SentenceState)?.ui ?: return
        val quota = ui.state as? Quota ?: return
        val entry = quota.entry
        // Nothing is sent when no entry is selected or it is already marked saved.
        if (entry != null && !quota.saved) {
            scope.launch {
                try {
                    // The sentence text is stored as the card's context, and the card is linked to
                    // the current scene.
                    save(CardDraft(entry.word, "word", entry.main, entry.pos, entry.phonetic, ui.text, null, scene))
                    updateSentence { s -> (s.state as? Quota)?.let { s.copy(state = it.copy(saved = true)) } ?: s }
                } catch (e: Exception) {
                    updateSentence { it.copy(saveError = saveErrorMessage(e.toFailure())) }
                }
            }
        }
    }

    fun openInApp() {
        logEvent("player_open_viwa_tapped")
        // Uri.encode escapes the word, so spaces and other reserved characters survive in the link
        // path.
        val word = (currentState() as? Lexical)?.ui?.headword
        Links.open(
            actions.screen as PlayerActivity,
            if (word != null) "exampleapp://word/" + Uri.encode(word) else "exampleapp://",
        )
    }

    /**
     * The new value is shown at once, and apply() writes it to prefs in the background.
     */
    fun toggleAccent() {
        ukAccent.value = !ukAccent.value
        appContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("accentUk", ukAccent.value).apply()
    }
}
