/*
 * Lays out caption items as a column of wrapping rows, one FlowRow per row number, and can add a
 * tinted backdrop and tap handling. Every FlowRowItems call writes item bounds into the shared
 * itemBounds array, and the column writes its own coordinates into containerCoordinates.
 * TagTapHandler receives both, along with the items and selection state.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Lays out the items in wrapping rows, one flow row per row number, and handles taps on them. */
@Composable
fun TagFlowContent(
    modifier: Modifier,
    tinted: Boolean,
    interactive: Boolean,
    items: List<Item>,
    itemBounds: Array<Rect?>,
    selectionState: MutableState<*>,
    onItemClick: (Any?) -> Unit,
    selectable: Boolean,
    onTagAction: (Any?, Any?, Any?) -> Unit,
    text: String,
    alignStart: Boolean,
    containerCoordinates: MutableState<LayoutCoordinates?>,
    selectedRange: IntRange?,
    showSaved: Boolean,
    selectedTags: Set<String>,
    currentIndex: Int,
    pastStyle: TextStyle,
    nextStyle: TextStyle,
    spacing: Long,
) {
    // Remembered without keys, so the same lambda goes to onGloballyPositioned on every
    // recomposition. It stores the column's latest coordinates.
    val onPositioned = remember {
        { coordinates: LayoutCoordinates -> containerCoordinates.value = coordinates }
    }
    // Clip comes before background so the translucent fill has rounded corners. Padding comes last
    // so it sits inside the fill.
    val tintModifier = if (tinted) {
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x99000000))
            .padding(horizontal = 8.dp)
    } else {
        Modifier
    }
    val pointerModifier = if (interactive) {
        // containerCoordinates is not a key, so passing a different state object alone keeps the
        // old handler.
        val handler = remember(itemBounds, selectionState, onItemClick, selectable, onTagAction, items, text) {
            TagTapHandler(
                itemBounds,
                onItemClick,
                onTagAction,
                items,
                text,
                containerCoordinates,
                selectionState,
                selectable,
            )
        }
        Modifier.pointerInput(items, handler)
    } else {
        Modifier
    }
    // onGloballyPositioned sits ahead of the tint padding, so the stored coordinates cover the
    // padded area.
    Column(
        modifier = modifier
            .onGloballyPositioned(onPositioned)
            .then(tintModifier)
            .then(pointerModifier),
        horizontalAlignment = if (alignStart) Alignment.Start else Alignment.End,
    ) {
        // Rows keep the order in which their first item appears.
        items.groupBy { it.row }.forEach { (_, rowItems) ->
            FlowRow(horizontalArrangement = if (alignStart) Arrangement.Start else Arrangement.End) {
                // All rows share one itemBounds array, and each item writes at its own index. The
                // array therefore needs a slot for the largest item index.
                FlowRowItems(
                    rowItems,
                    selectedRange,
                    showSaved,
                    selectedTags,
                    currentIndex,
                    pastStyle,
                    nextStyle,
                    spacing,
                    itemBounds,
                )
            }
        }
    }
}
