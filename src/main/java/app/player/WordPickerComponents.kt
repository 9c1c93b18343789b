/*
 * Renders subtitle text either as one centered styled line or as rows of tappable word chips.
 * WordPicker splits the text into tokens by line and space, and each chip writes its root-space
 * bounds into a shared layouts array. Taps are mapped back to a token by nearestIndex, which tests
 * those bounds against the tap shifted by the container's root offset. A tap marks the word
 * pressed, dims the other words, clears any selection and calls onPick; when onSelect is set,
 * gestures go to WordSelectionJob instead. textStyleFor builds the shared bold base style and
 * picks a shadow for each subtitle style.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import app.playback.SubtitleColor
import app.playback.SubtitleStyle
import theme.SelectedWordBackground
import theme.SelectedWordBorder
import theme.StyledTextFontFamily
import theme.SubtitleFontFamily

/**
 * Tint for words found in savedWords; when the subtitle colour is White, the lighter variant below
 * is used instead.
 */
val SavedWordColor = Color(0xFFF2B84B)
val SavedWordColorOnWhite = Color(0xFFE2C77E)

@Composable
fun StyledText(text: String, size: Int, style: SubtitleStyle, modifier: Modifier, color: SubtitleColor?) {
    // The font is drawn at 82% of the requested size, so size 20 gives 16 sp; color must be
    // non-null or the !! throws.
    val baseStyle = remember(size, style, color) { textStyleFor((size * 0.82f).toInt(), style, color!!) }
    // Replaces the Arabic yeh and kaf with their Persian forms; this is recomputed only when the
    // text changes.
    val cleanText = remember(text) { text.replace('ي', 'ی').replace('ك', 'ک') }

    // Line height uses the full size rather than the reduced font size, so size 20 gives 16 sp
    // text on 29 sp lines.
    val textStyle = baseStyle.copy(
        fontWeight = FontWeight.Medium,
        fontFamily = StyledTextFontFamily,
        textAlign = TextAlign.Center,
        lineHeight = (size * 1.45f).sp
    )

    // The Box style gets a rounded, translucent black backing; the other styles rely on the shadow
    // from textStyleFor.
    Text(
        text = cleanText,
        modifier = if (style == SubtitleStyle.Box) modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x99000000)).padding(horizontal = 8.dp, vertical = 2.dp) else modifier,
        style = textStyle
    )
}

/**
 * indexOffset is added to every index passed to onPick and onLongPress. A non-null textStyle
 * replaces the computed style and also turns off the Box backing.
 */
@Composable
fun WordPicker(
    text: String,
    size: Int,
    style: SubtitleStyle,
    savedWords: Set<String>,
    selectable: Boolean,
    highlighted: IntRange?,
    onPick: (String, Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    wrapContent: Boolean = false,
    indexOffset: Int = 0,
    textStyle: TextStyle? = null,
    ignoreDistance: Boolean = false,
    onLongPress: ((Int) -> Unit)? = null,
    color: SubtitleColor?,
    onSelect: ((SelectionKind, String, IntRange) -> Unit)? = null,
) {
    // Tokens are numbered by their position in one flat list across all lines and tagged with
    // their line number; blank pieces from repeated spaces are dropped, and an empty line yields
    // no tokens.
    val words = remember(text) {
        val list = ArrayList<Token>()
        text.split('\n').forEachIndexed { block, line ->
            val parts = line.split(' ').filter { !it.isBlank() }
            for (w in parts) {
                list.add(Token(list.size, block, w))
            }
        }
        list
    }

    // Holds root-space chip bounds by token index, filled in by WordChip once it is placed;
    // entries stay null until laid out, and a new array replaces this one whenever the text
    // changes.
    val layouts = remember(text) { arrayOfNulls<Rect>(words.size) }
    // The column's root position, used to move local pointer positions into the root space of the
    // chip bounds.
    val containerOffset = remember { mutableStateOf(Offset.Zero) }
    val selection = remember(text) { mutableStateOf<IntRange?>(null) }
    // A user selection takes priority over the externally supplied highlighted range.
    val range = selection.value ?: highlighted
    // When a textStyle is supplied it wins; otherwise the style is built at full size and color
    // must be non-null.
    val resolvedTextStyle = textStyle ?: remember(size, style, color) { textStyleFor(size, style, color!!) }
    val savedColor = if (color == SubtitleColor.White) SavedWordColorOnWhite else SavedWordColor
    // Words that are not pressed are drawn at 62% opacity while another word is pressed.
    val dimStyle = remember(resolvedTextStyle) { resolvedTextStyle.copy(color = resolvedTextStyle.color.copy(alpha = 0.62f)) }
    val boxed = style == SubtitleStyle.Box && textStyle == null

    // Chips are placed left to right in token order, even under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        val pressedIndex = remember { mutableStateOf(-1) }
        // Any change of the active range clears the pressed-word highlight.
        LaunchedEffect(range) { pressedIndex.value = -1 }

        Column(
            modifier = modifier
                .then(if (wrapContent) Modifier.wrapContentWidth() else Modifier.fillMaxWidth())
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .then(if (boxed) Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x99000000)).padding(horizontal = 8.dp, vertical = 2.dp) else Modifier)
                .onGloballyPositioned { containerOffset.value = it.positionInRoot() }
                .pointerInput(words, selectable, ignoreDistance, onPick, onLongPress, onSelect) {
                    // The handler restarts whenever one of its keys changes; when not selectable,
                    // no gestures are handled at all.
                    if (!selectable) return@pointerInput
                    // With onSelect: tap a word, drag across words for a phrase, hold for the line.
                    if (onSelect != null) return@pointerInput awaitEachGesture {
                        // Each gesture runs a new WordSelectionJob that shares the chip bounds,
                        // the tokens, the negated container offset and the selection state.
                        with(WordSelectionJob(layouts, null, onSelect, words, text, mutableStateOf(-containerOffset.value), selection, true)) { run() }
                    }
                    detectTapGestures(
                        onTap = { position ->
                            // Chip bounds are in root coordinates, the tap position is local to this container.
                            val index = nearestIndex(layouts, -containerOffset.value, position, viewConfiguration.touchSlop, ignoreDistance)
                            if (index >= 0) {
                                // For a tap at local (10, 5) in a column placed at root (100,
                                // 200), nearestIndex tests the root point (110, 205).
                                val token = words[index]
                                // The pressed chip becomes selected and every other chip is
                                // dimmed; clearing the selection lets highlighted drive the range
                                // again.
                                pressedIndex.value = index
                                selection.value = null
                                onPick(token.text, token.index + indexOffset, token.row)
                            }
                        },
                        onLongPress = { position ->
                            val index = nearestIndex(layouts, -containerOffset.value, position, viewConfiguration.touchSlop, ignoreDistance)
                            if (index >= 0) {
                                // A long press only reports the offset index; it does nothing when
                                // onLongPress is null and leaves the pressed state unchanged.
                                onLongPress?.invoke(index + indexOffset)
                            }
                        }
                    )
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // groupBy keeps the order in which rows first appear, so lines stack top to bottom.
            words.groupBy { it.row }.values.forEach { tokens ->
                Row(horizontalArrangement = Arrangement.Center) {
                    tokens.forEach { token ->
                        val pressed = pressedIndex.value
                        // Dimming applies only while some word is pressed, that is, while
                        // pressedIndex is 0 or more.
                        WordChip(
                            token = token,
                            style = if (pressed >= 0 && token.index != pressed) dimStyle else resolvedTextStyle,
                            selected = token.index == pressed,
                            saved = token.text in savedWords,
                            savedColor = savedColor,
                            onPlaced = { layouts[token.index] = it.boundsInRoot() }
                        )
                    }
                }
            }
        }
    }
}

/**
 * onGloballyPositioned runs before the outer 1 dp padding, so the recorded bounds include that
 * margin and adjacent chips leave no gaps for taps.
 */
@Composable
private fun WordChip(
    token: Token,
    style: TextStyle,
    selected: Boolean,
    saved: Boolean,
    savedColor: Color,
    onPlaced: (LayoutCoordinates) -> Unit
) {
    val shape = RoundedCornerShape(7.dp)
    Box(
        modifier = Modifier
            .onGloballyPositioned(onPlaced)
            .padding(horizontal = 1.dp, vertical = 1.dp)
            .clip(shape)
            .then(if (selected) Modifier.background(SelectedWordBackground).border(1.dp, SelectedWordBorder, shape) else Modifier)
            .padding(horizontal = 3.dp, vertical = 0.dp)
    ) {
        Text(
            text = token.text,
            style = if (saved) style.copy(color = savedColor) else style
        )
    }
}

/**
 * Returns the first placed box that contains the point. Otherwise it returns the closest box
 * within maxDistance on both axes, or any placed box when ignoreDistance is true. It returns -1
 * when there is no candidate.
 */
fun nearestIndex(layouts: Array<out Rect?>, origin: Offset, position: Offset, maxDistance: Float, ignoreDistance: Boolean): Int {
    // Callers pass the negated container offset as origin, so subtracting it adds the offset and
    // moves a local point into root space.
    val point = position - origin
    for (i in layouts.indices) {
        val layout = layouts[i]
        if (layout != null && layout.contains(point)) return i
    }

    var bestIdx = -1
    var minDistance = Float.MAX_VALUE

    for (i in layouts.indices) {
        val bb = layouts[i] ?: continue

        // Calculate distance to the box
        val dx = max(bb.left - point.x, max(0f, point.x - bb.right))
        val dy = max(bb.top - point.y, max(0f, point.y - bb.bottom))

        // With a slop of 8, a box 10 px away on either axis is rejected.
        if (ignoreDistance || (!(dx > maxDistance) && !(dy > maxDistance))) {
            // Vertical distance weighs three times as much as horizontal distance
            val distance = dy * 3 + dx

            // The comparison is strict, so on a tie the lower index is kept.
            if (distance < minDistance) {
                minDistance = distance
                bestIdx = i
            }
        }
    }

    return bestIdx
}

/**
 * Every style is bold with line height 1.32 times the size, for example 26.4 sp at size 20; shadow
 * offsets and blur radii are in pixels.
 */
fun textStyleFor(size: Int, style: SubtitleStyle, color: SubtitleColor): TextStyle {
    return TextStyle(
        color = Color(color.argb),
        fontSize = size.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = SubtitleFontFamily,
        shadow = when (style) {
            SubtitleStyle.Shadow -> Shadow(color = Color(0xCC000000), offset = Offset(1f, 1.5f), blurRadius = 4f)
            SubtitleStyle.Shine -> Shadow(color = Color(0xE6000000), offset = Offset(1.5f, 1.5f), blurRadius = 5f)
            // The Box style has no shadow here because StyledText and WordPicker draw its backing
            // themselves.
            SubtitleStyle.Box -> null
            SubtitleStyle.Outline -> Shadow(color = Color(0x99000000), offset = Offset(1f, 1f), blurRadius = 2f)
        },
        lineHeight = (size * 1.32f).sp,
    )
}
