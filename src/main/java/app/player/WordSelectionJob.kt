package app.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Word selection gesture over the word bounds in [wordBounds].
 *
 * A press on a word highlights it and reports [onBusyChanged]`(true)`. Then:
 *   - lifting within the touch slop before the long-press timeout reports
 *     that word;
 *   - holding until the long-press timeout reports the whole line;
 *   - a horizontal drag extends the selection word by word and reports a
 *     single word or a phrase on release;
 *   - a vertical drag (when [verticalFirst] is set) reports nothing.
 * The highlight is cleared and [onBusyChanged]`(false)` reported at the end.
 */
internal class WordSelectionJob(
    private val wordBounds: Array<out Rect?>,
    private val onBusyChanged: ((Boolean) -> Unit)?,
    private val onSelect: (SelectionKind, String, IntRange) -> Unit,
    private val tokens: List<Token>,
    private val text: String,
    private val originState: MutableState<Offset>,
    private val highlightState: MutableState<IntRange?>,
    private val verticalFirst: Boolean,
) {
    suspend fun AwaitPointerEventScope.run() {
        val down = awaitFirstDown(requireUnconsumed = false)
        // The press must land within 10 of a word's bounds; otherwise the gesture is ignored and
        // left unconsumed.
        val hitIndex = nearestIndex(wordBounds, originState.value, down.position, 10.dp.toPx(), false)
        if (hitIndex < 0) return
        down.consume()
        highlightState.value = IntRange(hitIndex, hitIndex)
        onBusyChanged?.invoke(true)
        try {
            val sawHorizontal = Ref.BooleanRef()
            val movedVertically = Ref.BooleanRef()
            // A null result means the pointer was still held within the slop when the long-press
            // timeout ran out.
            val lifted = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                with(SlopExitJob(down, verticalFirst, movedVertically, sawHorizontal)) { invoke() }
            }
            var finished = true
            // A vertical move sets movedVertically; finished stays true, so nothing is reported.
            if (!movedVertically.element) {
                when (lifted) {
                    // Lifted within the touch slop: a tap on the word.
                    true -> onSelect(SelectionKind.Word, tokens[hitIndex].text, IntRange(hitIndex, hitIndex))
                    // Held until the long-press timeout: the whole line.
                    null -> {
                        val lineRange = IntRange(0, tokens.lastIndex)
                        highlightState.value = lineRange
                        onSelect(SelectionKind.Line, text.replace('\n', ' '), lineRange)
                        // Swallow the rest of the gesture until every pointer is up.
                        do {
                            val event = awaitPointerEvent()
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                    false -> finished = false
                }
            }
            // The drag loop runs only after a sideways exit from the slop; a false result without
            // a vertical bail always sets sawHorizontal.
            if (finished || !sawHorizontal.element) return

            // Horizontal drag: extend the selection from the pressed word.
            var endIndex = hitIndex
            while (true) {
                val event = awaitPointerEvent()
                // A vanished pointer ends the drag with the selection reached so far.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.positionChange() != Offset.Zero) {
                    // During the drag, lookup uses no extra margin, unlike the initial hit test.
                    val index = nearestIndex(wordBounds, originState.value, change.position, 0f, true)
                    // Over a gap between words the previous end word is kept.
                    if (index >= 0) {
                        endIndex = index
                        highlightState.value = IntRange(min(hitIndex, index), max(hitIndex, index))
                    }
                }
                change.consume()
                if (!change.pressed) break
            }
            val range = IntRange(min(hitIndex, endIndex), max(hitIndex, endIndex))
            if (range.first == range.last) {
                onSelect(SelectionKind.Word, tokens[hitIndex].text, range)
            } else {
                onSelect(
                    SelectionKind.Phrase,
                    tokens.filter { it.index in range }.joinToString(" ") { it.text },
                    range,
                )
            }
        } finally {
            // Also runs on cancellation, so the highlight and busy state never outlive the
            // gesture.
            highlightState.value = null
            onBusyChanged?.invoke(false)
        }
    }
}
