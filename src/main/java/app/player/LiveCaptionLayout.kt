/*
 * Lays out live captions as at most two pixel-wrapped lines and hands them to WordPicker. invoke
 * reads the controller's final and partial words and its cleared-word counter, measures each word,
 * breaks lines greedily against the box width, and keeps the last two lines. The shared TextCache
 * carries state between frames: word widths and the style they were measured with, the absolute
 * index of the first shown word, and the last lines. Those lines stay frozen while held is set or
 * a highlight is given.
 */
package app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.captions.CaptionController
import app.compose.lambdas.BoundLambda
import app.compose.lambdas.StateLambda
import app.playback.SubtitleColor
import app.playback.SubtitleStyle

/**
 * Text that breaks by pixels: words fill a line up to the available width, then
 * wrap. Only the last two lines are shown.
 */
class LiveCaptionLayout(
  val density: Density,
  val subtitleStyle: SubtitleStyle,
  val cache: TextCache,
  val captioner: CaptionController,
  val textStyle: TextStyle,
  val measurer: TextMeasurer,
  val highlighted: IntRange?,
  val held: MutableState<Boolean>,
  val size: Int,
  val savedWords: Set<String>,
  val enabled: Boolean,
  val onPick: (String, Int, Int, Offset) -> Unit,
  val scrollable: Boolean,
  val color: SubtitleColor,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(boxScope: BoxWithConstraintsScope) {
    // Pixel values are whole dp rounded by density; padPx is added once per word, so each word costs its
    // measured width plus two word gaps.
    val spacePx = with(density) { 1.dp.roundToPx() }
    // Example at density 2.0: spacePx is 2, wordGapPx is 6 + 2 = 8, and padPx is 16.
    val wordGapPx = with(density) { 3.dp.roundToPx() } + spacePx
    val padPx = wordGapPx * 2
    // Only the Box style reserves bar padding. At density 2.0 that is 32 px, so a 1080 px box
    // leaves 1080 - 32 - 2 = 1046.
    val barPadPx = if (subtitleStyle == SubtitleStyle.Box) with(density) { 16.dp.roundToPx() } else 0
    // In Box mode the bar padding and two further units are taken off the width, so lines wrap
    // before reaching the box edge.
    val availableWidth = boxScope.constraints.maxWidth - barPadPx - 2

    // Reading these states during composition makes any change to them recompose the caption.
    val pending = captioner.finalWords.value
    val transient = captioner.partialWords.value
    // clearedWordCount is the absolute index of words[0], so subtracting it turns an absolute word
    // index into a local one.
    val counter = captioner.clearedWordCount.intValue

    // Rebuilt only when measurer or textStyle change, so the measuring lambda stays stable across
    // recompositions.
    val wordWidth = remember(measurer, textStyle) { BoundLambda(7, measurer, textStyle) }
    // A new style or measurer invalidates the cached word widths.
    if ((textStyle to measurer) != cache.styleKey) {
      // Widths are keyed by word text alone, so entries measured under another style or font would
      // give wrong widths.
      cache.widths.clear()
      // The pair is stored after clearing, so later frames with an equal style and measurer keep
      // the cache.
      cache.styleKey = textStyle to measurer
    }

    // Partial words follow the final ones, so wrapping covers both.
    val words = if (transient.isEmpty()) pending else pending + transient
    val layout =
      if (words.isEmpty()) {
        // With no words, the first shown word resets to counter, so the next words start from
        // their beginning.
        cache.firstWord = counter
        CaptionText.EMPTY
      } else {
        // The first shown word is kept as an absolute index and mapped to this
        // snapshot's local index.
        var firstAbs = cache.firstWord.coerceIn(counter, counter + words.size - 1)
        cache.firstWord = firstAbs
        var start = firstAbs - counter

        val breaks = arrayListOf(start)
        var lineWidth = 0
        for (wordIndex in start until words.size) {
          val wordPx =
            cache.widths.getOrPut(words[wordIndex]) {
              wordWidth(words[wordIndex])
            } + padPx
          // The lineWidth > 0 check keeps a word wider than the line alone on its own line instead
          // of producing an empty line.
          if (lineWidth > 0 && lineWidth + wordPx > availableWidth) {
            // Example: with width 300 and each word costing 120, the totals run 120, then 240,
            // then 360 > 300. The line breaks at the third word, which starts the new line at 120.
            breaks.add(wordIndex)
            lineWidth = wordPx
          } else {
            lineWidth += wordPx
          }
        }

        // Only the last two lines are kept.
        if (breaks.size > 2) {
          // Breaks ascend, so the second-to-last is where the last two lines begin. Storing it in
          // the cache keeps dropped lines from coming back on the next frame. Example: breaks [0,
          // 4, 9, 13] become [9, 13].
          firstAbs = counter + breaks[breaks.size - 2]
          cache.firstWord = firstAbs
          start = firstAbs - counter
          breaks.retainAll { it >= start }
        }

        val resolvedText = buildString {
          for ((index, lineStart) in breaks.withIndex()) {
            // Lines are joined by newlines and words by single spaces, so the text has no leading
            // or trailing separators.
            if (index > 0) append('\n')
            // The last line runs to the end of words.
            for (wordIndex in lineStart until (breaks.getOrNull(index + 1) ?: words.size)) {
              if (wordIndex > lineStart) append(' ')
              append(words[wordIndex])
            }
          }
        }
        // The second value counts pending words from start on, floored at 0, and is 0 when nothing
        // is transient. Example: 10 pending, start 6 gives 4.
        CaptionText(
          resolvedText,
          if (transient.isEmpty()) 0 else (pending.size - start).coerceAtLeast(0),
        )
      }

    // While held is set or a highlight is given, the last stored lines stay on
    // screen; otherwise the new lines are stored.
    val measured =
      if (!held.value && highlighted == null) {
        // Storing the layout here is what a later held or highlighted frame shows again.
        cache.lastLines = layout
        layout
      } else {
        // The new layout is used only when nothing has been stored yet.
        cache.lastLines ?: layout
      }

    // Empty text draws nothing.
    if (measured.text.isNotEmpty()) {
      Box(Modifier.fillMaxWidth(1.0f), contentAlignment = Alignment.Center) {
        // A picked word comes with the caption text shown.
        val onLines = remember(onPick, measured) { { _: String, start: Int, end: Int -> onPick(measured.text, start, end, Offset.Zero) } }
        // remember has no keys, so this is created once for this call site and then reused.
        val onMaxLines = remember { StateLambda(held, 4) }
        // Picks reach onPick through onLines with the whole shown text and Offset.Zero. Long
        // presses go to onMaxLines.
        WordPicker(
          measured.text,
          size,
          subtitleStyle,
          savedWords,
          enabled,
          highlighted,
          onLines,
          scrollable = scrollable,
          wrapContent = true,
          indexOffset = measured.index,
          onLongPress = onMaxLines,
          color = color,
        )
      }
    }
  }
}
