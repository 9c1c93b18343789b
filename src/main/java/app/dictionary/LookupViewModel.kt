package app.dictionary

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.velnovia.player.account.Account
import com.velnovia.player.account.LimitKind
import account.login.Session
import analytics.Analytics
import app.player.PlaybackResetter
import app.playback.WatchDatabase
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

class LookupViewModel(context: Context, private val scope: CoroutineScope, private val actions: PlaybackResetter) {
    var contextText: String? = null
    var language: AudioChunk? = null
    var job: Job? = null

    /** Runs again once the user has signed in. */
    var pendingAction: (() -> Unit)? = null
    private val appContext = context.applicationContext
    private val sessionStore = PackStatus(appContext)
    val historyStore = ControlHolder(appContext)
    private val database = WatchDatabase.instance(appContext)
    val uiState = mutableStateOf<ContentState>(RecognizerLock)
    val saving = mutableStateOf(false)
    val accentEnabled = mutableStateOf(
        appContext.applicationContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getBoolean("accentUk", false),
    )
    var inputText: String = ""
    var selectionSource: String = "tap"
    var mode: LookupMode = LookupMode.Word

    /** Asks the AI about a word or phrase; a signed-out user is asked to sign in instead. */
    private suspend fun requestExplanation(text: String) {
        // Signed-out users get a prompt, but no pendingAction is set, so the lookup does not rerun
        // after sign-in.
        if (currentUser() == null) {
            (currentState() as? LexicalState)?.let {
                setState(LexicalState(it.ui.copy(aiStatus = NullKind)))
            }
            logEvent("player_login_prompted", "reason" to "ai")
            return
        }
        beginSave()
        try {
            val explanation = Session.api().explain(text, contextText)
            (currentState() as? LexicalState)?.let { current ->
                setState(
                    LexicalState(
                        current.ui.copy(
                            entry = LexicalEntry(
                                null,
                                null,
                                explanation.type,
                                explanation.level,
                                explanation.definition,
                                explanation.examples,
                                false,
                                true,
                            ),
                            aiStatus = null,
                        ),
                    ),
                )
            }
            logEvent("player_result_shown", "result_source" to "ai")
        } catch (e: Exception) {
            when (e.toFailure()) {
                is ApiException ->
                    (currentState() as? LexicalState)?.let {
                        setState(LexicalState(it.ui.copy(aiStatus = NullKind)))
                    }
                is QuotaException -> {
                    (currentState() as? LexicalState)?.let {
                        setState(LexicalState(it.ui.copy(aiStatus = QuotaReached)))
                    }
                    logEvent("player_quota_hit")
                }
                is NetworkException -> showFailure(text, offline = true)
                else -> showFailure(text, offline = false)
            }
        } finally {
            // Runs on success, on every failure and on cancellation, so the indicator never stays
            // on.
            cancelSave()
        }
    }

    /** Saves a word on the server and marks it as saved locally; returns the saved id. */
    private suspend fun save(request: SaveRequest): String {
        if (currentUser() == null) throw ApiException()
        // A new id is made on every call, including a repeated save of the same word.
        val requestId = UUID.randomUUID().toString()
        val id = Session.api().saveWord(request, requestId)
        val language = request.language
        withContext(Dispatchers.IO) {
            database.saveWord(id, request, language)
        }
        // Updates the in-memory set that savedStateFor reads. Both sides use normalizeKey, so they
        // match the same forms of a word.
        Session.savedWordsFlow.value = Session.savedWordsFlow.value + normalizeKey(request.word)
        return id
    }

    private fun savedStateFor(text: String): SavedState? {
        if (Session.savedWords.value.contains(normalizeKey(text))) {
            return SavedState(null)
        }
        return null
    }

    /** A chip for the selected text itself, unless it is long, truncated or already among the items. */
    private fun selectionChip(bounded: BoundedText, analysis: SentenceAnalysis): Chip? {
        // A selection chip is offered only for untruncated text of at most 12 words. It is skipped
        // when an analysis item has the same normalized text.
        if (!bounded.truncated && splitWords(bounded.text).size <= 12) {
            val key = normalizeKey(bounded.text)
            if (analysis.items.any { normalizeKey(it.text) == key }) return null
            return Chip(SentenceItem(cleanWord(bounded.text), ItemType.Other, analysis.level), ChipStatus.Idle, true)
        }
        return null
    }

    private fun saveErrorMessage(failure: LookupFailure): String {
        if (failure is NetworkException) {
            return "\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
        }
        return "\u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"
    }

    /**
     * An IOException becomes a network failure, which shows the offline message. Any other
     * unexpected exception counts as a server failure.
     */
    private fun Exception.toFailure(): LookupFailure = when (this) {
        is LookupFailure -> this
        is IOException -> NetworkException(this)
        else -> ServerException(0)
    }

    private fun currentUser(): Account? = Session.user.value

    fun add() {
        val ui = (currentState() as? LexicalState)?.ui ?: return
        val entry = ui.entry ?: return
        val explanation = (ui.explain as? ExplanationReady)?.text
        val request = SaveRequest(
            ui.headword,
            when (entry.type) {
                ItemType.Idiom -> "idiom"
                ItemType.Grammar -> "grammar"
                ItemType.Collocation -> "collocation"
                else -> "word"
            },
            entry.level,
            entry.translation,
            entry.pronunciation,
            contextText,
            explanation,
            language,
        )
        if (currentUser() == null) {
            // After sign-in this rebuilds the request from the state current at that time.
            pendingAction = ::add
            (currentState() as? LexicalState)?.let {
                setState(LexicalState(it.ui.copy(save = SaveLoginPrompt)))
            }
            logEvent("player_login_prompted", "reason" to "save")
            return
        }
        (currentState() as? LexicalState)?.let {
            setState(LexicalState(it.ui.copy(save = SaveInProgress)))
        }
        scope.launch {
            val saveState = try {
                SavedState(save(request))
            } catch (e: Exception) {
                SaveFailed(saveErrorMessage(e.toFailure()))
            }
            (currentState() as? LexicalState)?.let {
                setState(LexicalState(it.ui.copy(save = saveState)))
            }
        }
    }

    fun saveEntry(index: Int) {
        val ui = (currentState() as? SentenceContent)?.ui ?: return
        val ready = ui.state as? SentenceState.Ready ?: return
        val chip = ready.chips.getOrNull(index) ?: return
        // Chips that are Saving or Saved ignore further taps.
        if (chip.status != ChipStatus.Idle) return
        val request = buildSaveRequest(chip, ui.text)
        if (currentUser() == null) {
            // Captures the index, so after sign-in the chip at that position is saved, even if the
            // chips have changed.
            pendingAction = { saveEntry(index) }
            (currentState() as? SentenceContent)?.let {
                setState(SentenceContent(it.ui.copy(askLogin = true)))
            }
            return
        }
        setEntryState(index, ChipStatus.Saving)
        scope.launch {
            try {
                save(request)
                setEntryState(index, ChipStatus.Saved)
            } catch (e: Exception) {
                setEntryState(index, ChipStatus.Idle)
                updateSentence { it.copy(error = saveErrorMessage(e.toFailure())) }
            }
        }
    }

    /** Counts distinct lookups per day for users without premium; returns false once the daily limit is reached. */
    private fun checkFreeLimit(s: String): Boolean {
        val isWord = mode == LookupMode.Word
        val kind = if (isWord) LimitKind.Meaning else LimitKind.Translation
        val pack = kind.key
        val normalized = normalizeKey(if (isWord) cleanWord(s) else s)
        val user = Session.user.value
        val allowed: Boolean
        if (user != null && user.isPremium) {
            allowed = true
        } else {
            val prefs = appContext.applicationContext.getSharedPreferences("free_limits", Context.MODE_PRIVATE)
            // Locale.US keeps the digits of the day key the same on every device locale. The date
            // follows the device's default time zone.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            var used: Set<String> = emptySet()
            // Stored sets count only when the stored day is today; otherwise the count starts
            // empty, so yesterday's texts never block today.
            if (prefs.getString("day", null) == today) {
                val stored = prefs.getStringSet(pack, null)
                if (stored != null) used = stored
            }
            val (updated, ok) = when {
                used.contains(normalized) -> used to true
                used.size < kind.dailyLimit -> (used + normalized) to true
                else -> used to false
            }
            allowed = ok
            // Nothing is written when the text was already counted or the limit refused it.
            if (ok && updated != used) {
                val editor = prefs.edit()
                // On the first write of a new day, the sets of every limit kind are dropped, not
                // only this one. Other kinds then also start from zero today.
                if (prefs.getString("day", null) != today) {
                    editor.putString("day", today)
                    for (limitKind in LimitKind.entries) {
                        editor.remove(limitKind.key)
                    }
                }
                editor.putStringSet(pack, updated)
                editor.apply()
            }
        }
        if (allowed) return true
        setState(LimitReached(kind, currentUser() != null))
        logEvent("player_free_limit_hit", "kind" to pack, "signed_in" to (currentUser() != null))
        return false
    }

    /** Shows the progress indicator after a short delay. */
    private fun beginSave() {
        // Only one delayed indicator job exists at a time. Answers faster than 300 ms never show
        // the indicator.
        job?.cancel()
        saving.value = false
        job = scope.launch {
            delay(300)
            saving.value = true
        }
    }

    private fun buildSaveRequest(chip: Chip, sentence: String): SaveRequest {
        val item = chip.item
        val type = when (item.type) {
            ItemType.Idiom -> "idiom"
            ItemType.Grammar -> "grammar"
            ItemType.Collocation -> "collocation"
            else -> "word"
        }
        val context = if (chip.isSelection) {
            // A selection saved from its own context sentence is stored with no context rather
            // than with itself.
            contextText?.takeIf { it != item.text }
        } else {
            contextText ?: sentence
        }
        return SaveRequest(word = item.text, type = type, level = item.level, context = context, language = language)
    }

    private fun cancelSave() {
        job?.cancel()
        saving.value = false
    }

    /** Every event carries the lookup mode and how the text was selected. */
    private fun logEvent(event: String, vararg params: Pair<String, Any>) {
        val mode = when (mode) {
            LookupMode.Word -> "word"
            LookupMode.Phrase -> "phrase"
            LookupMode.Sentence -> "sentence"
        }
        // "mode" and "selection" are added last, so they replace any parameter of the same name.
        Analytics.log(event, params.toMap() + ("mode" to mode) + ("selection" to selectionSource))
    }

    fun requestAiExplain() {
        val ui = (currentState() as? LexicalState)?.ui ?: return
        logEvent("player_ai_explain_requested")
        if (currentUser() == null) {
            (currentState() as? LexicalState)?.let {
                setState(LexicalState(it.ui.copy(explain = NullKind)))
            }
            return
        }
        (currentState() as? LexicalState)?.let {
            setState(LexicalState(it.ui.copy(explain = ExplainLoading)))
        }
        scope.launch {
            val explain = try {
                ExplanationReady(Session.api().explainWord(ui.headword, contextText))
            } catch (e: Exception) {
                // Failures other than quota clear the explanation state to null.
                if (e.toFailure() is QuotaException) QuotaReached else null
            }
            (currentState() as? LexicalState)?.let {
                setState(LexicalState(it.ui.copy(explain = explain)))
            }
        }
    }

    private fun showFailure(s: String, offline: Boolean) {
        setState(FailedState(s, offline))
        val reason = if (offline) "offline" else "server"
        logEvent("player_failed", "reason" to reason)
    }

    fun currentState(): ContentState = uiState.value

    fun onLoginTapped() {
        logEvent("player_login_tapped")
        (actions.activity as PlayerActivity).openLogin()
    }

    fun submitText(text: String) {
        if (mode == LookupMode.Sentence) {
            // Long sentences are cut at a sentence end in the second half, else at a space.
            val bounded = if (text.length <= 300) {
                BoundedText(text.length, text, false)
            } else {
                val slice = text.substring(0, 300)
                val end = slice.indexOfLast { it == '.' || it == '!' || it == '?' }
                var cut = 300
                if (end >= 150) {
                    cut = end + 1
                } else if (slice.lastIndexOf(' ') > 0) {
                    cut = slice.lastIndexOf(' ')
                }
                // The first value keeps the length of the full text, not of the cut one.
                BoundedText(text.length, slice.substring(0, cut).trim(), true)
            }
            if (currentUser() == null) {
                setState(SentenceContent(SentenceUi(bounded.text, bounded.truncated, ResumeKind)))
                logEvent("player_login_prompted", "reason" to "ai")
                return
            }
            setState(SentenceContent(SentenceUi(bounded.text, bounded.truncated, CaptionViewModel)))
            scope.launch {
                try {
                    val analysis = Session.api().analyzeSentence(bounded.text, contextText)
                    val chips = listOfNotNull(selectionChip(bounded, analysis)) +
                        analysis.items.map { Chip(it, ChipStatus.Idle, false) }
                    updateSentence { it.copy(state = SentenceState.Ready(analysis, chips, false)) }
                } catch (e: Exception) {
                    showFailure(bounded.text, offline = e.toFailure() is NetworkException)
                }
            }
            return
        }
        val word = cleanWord(text)
        val isPhrase = mode == LookupMode.Phrase
        scope.launch {
            // Phrase mode never reads the local dictionary, so it always goes to the AI
            // explanation.
            val entry = if (isPhrase) null else database.findEntry(word)
            setState(LexicalState(LexicalUi(headword = word, entry = entry, save = savedStateFor(word))))
            if (entry == null) requestExplanation(word)
        }
    }

    fun onPaywallTapped() {
        logEvent("player_paywall_tapped")
        Links.open(actions.activity as PlayerActivity, "exampleapp://paywall")
    }

    fun lookupInput() {
        val text = extractLookupText(inputText) ?: return
        // Set before the limit check, so a refused lookup ends in the limit screen, not the
        // previous result.
        setState(RecognizerLock)
        if (checkFreeLimit(text)) {
            submitText(text)
        }
    }

    fun saveAll() {
        val ui = (currentState() as? SentenceContent)?.ui ?: return
        val ready = ui.state as? SentenceState.Ready ?: return
        val pending = ready.chips
            .withIndex()
            .filter { it.value.status == ChipStatus.Idle && !it.value.isSelection }
        if (pending.isEmpty()) return
        if (currentUser() == null) {
            pendingAction = ::saveAll
            (currentState() as? SentenceContent)?.let {
                setState(SentenceContent(it.ui.copy(askLogin = true)))
            }
            return
        }
        (currentState() as? SentenceContent)?.let {
            setState(
                SentenceContent(
                    it.ui.copy(state = (it.ui.state as SentenceState.Ready).copy(savingAll = true), error = null),
                ),
            )
        }
        scope.launch {
            var failure: LookupFailure? = null
            // Saves one at a time. A failure does not stop the rest, and only the last failure's
            // message is shown.
            for ((index, chip) in pending) {
                try {
                    // Uses the sentence text captured when saving started.
                    save(buildSaveRequest(chip, ui.text))
                    setEntryState(index, ChipStatus.Saved)
                } catch (e: Exception) {
                    failure = e.toFailure()
                }
            }
            updateSentence { current ->
                val currentReady = current.state as? SentenceState.Ready ?: return@updateSentence current
                current.copy(
                    state = currentReady.copy(savingAll = false),
                    error = failure?.let { saveErrorMessage(it) },
                )
            }
        }
    }

    fun setEntryState(index: Int, status: ChipStatus) {
        updateSentence { ui ->
            val ready = ui.state as? SentenceState.Ready ?: return@updateSentence ui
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

    fun updateSentence(transform: (SentenceUi) -> SentenceUi) {
        // Does nothing unless the sentence screen is showing.
        val content = currentState() as? SentenceContent ?: return
        setState(SentenceContent(transform(content.ui)))
    }
}
