package app.dictionary

import kotlinx.coroutines.Job

/** The speech-bubble lock of one [TalkingCharacter]; see [triggerBubble]. */
class BubbleState {
    /** A bubble is showing; no other may open until [typingJob] clears it. */
    var bubbleOpen = false

    /** A [WordKind.Book] character's bubble is showing; cleared with [bubbleOpen]. */
    var sentenceDeferred = false

    /** Replaces the bubble's option with a sentence line after 2.5 s. */
    var typingJob: Job? = null
}
