package app.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextStyle
import app.text.WordKeys

/**
 * Renders the items of one flow row. Items inside [selectedRange] are marked as selected,
 * items whose word key is in [selectedTags] are marked when [showSaved] is set, and items
 * before [currentIndex] use [pastStyle].
 */
@Composable
fun FlowRowScope.FlowRowItems(
    items: List<Item>,
    selectedRange: IntRange?,
    showSaved: Boolean,
    selectedTags: Set<String>,
    currentIndex: Int,
    pastStyle: TextStyle,
    nextStyle: TextStyle,
    spacing: Long,
    itemBounds: Array<Rect?>,
) {
    for (item in items) {
        // A null range selects nothing.
        val inRange = selectedRange != null && item.index in selectedRange
        // Tags match on the stripped and then normalized text, not on the raw text.
        val saved = showSaved && selectedTags.contains(WordKeys.normalize(WordKeys.strip(item.text)))
        // The item at currentIndex itself uses nextStyle.
        val style = if (item.index < currentIndex) pastStyle else nextStyle
        // Bounds are stored by item.index, so every index must be below the size of itemBounds.
        val onPositioned = remember(itemBounds, item) {
            { bounds: Rect -> itemBounds[item.index] = bounds }
        }
        WordChip(item, style, inRange, saved, spacing, onPositioned)
    }
}
