/*
 * Sealed types and enums for the dictionary sheet: the content it shows, and where a sentence
 * analysis, an AI explanation and a save stand. They also cover phrase types, chip statuses and
 * lookup modes. Each sealed interface lets a when over it be exhaustive across the cases declared
 * for it.
 */
package app.dictionary

import com.velnovia.player.account.LimitKind

/** What the dictionary sheet shows: [Lexical], [SentenceState], [NotEnglish], [Failed], [SavedState], [LimitReached]. */
sealed interface ContentState

/** Nothing to show: the sheet is hidden, and stays so while a lookup starts. */
object Hidden : ContentState

/** Today's free [kind] lookups are used up. */
data class LimitReached(val kind: LimitKind, val signedIn: Boolean) : ContentState

/** Where a sentence's analysis stands: [Ready], [Quota], or one of these. */
sealed interface SentenceAnalysis {
    object LoginRequired : SentenceAnalysis
    object Loading : SentenceAnalysis
}

/** The AI part of a word lookup. */
sealed interface ExplainState
object ExplainAvailable : ExplainState
object ExplainLoading : ExplainState
data class ExplanationReady(val text: String) : ExplainState
object ExplanationFailed : ExplainState
/** Signing in is needed first. */
object ExplainLoginRequired : ExplainState
object QuotaReached : ExplainState

/** What the word screen's bar offers: add, sign in to add, adding, failed, or [InBox]. */
sealed interface SaveAction
object SaveAvailable : SaveAction
object SaveLoginPrompt : SaveAction
object SaveInProgress : SaveAction
data class SaveFailed(val message: String) : SaveAction

enum class PhraseType { Idiom, PhrasalVerb, Grammar, Collocation, Other }

enum class ChipStatus { Idle, Saving, Saved }

enum class LookupMode { Word, Phrase, Sentence }

/**
 * Carries the server's status code; for example, 500 gives the message "server error 500".
 */
class ServerException(val code: Int) : FailureException("server error $code")
