package app.dictionary

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.theme.SheetCornerRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sheet body as a function of measured size + state: a scrim, then the sheet docked at the
 * end (when [isOffline] and [hasPaywall]) or at the bottom (when only [isOffline]).
 */
@Composable
fun BoxWithConstraintsScope.BoxWithConstraintsContent(
    anchor: Animatable<Float, AnimationVector1D>,
    widthFraction: Float,
    mediaKey: CoroutineScope,
    onSave: Animatable<Float, AnimationVector1D>,
    actions: LookupViewModel,
    isOffline: Boolean,
    hasPaywall: Boolean,
    scrollState: Density,
    footerState: ContentState,
    loadingState: MutableFloatState,
    retryState: MutableFloatState,
) {
    // Caps the bottom sheet at 85% of the available height; for example, 800dp leaves at most
    // 680dp.
    val maxSheetHeight = maxHeight * 0.85f

    // Fades the scrim out and slides the sheet away, then closes the lookup.
    fun close() {
        // The scrim fade runs in a child coroutine alongside the slide; actions.close() waits only
        // for the slide to reach 1f.
        mediaKey.launch {
            launch { anchor.animateTo(0f) }
            // At 1f the sheet's translation equals its full measured size, which puts it entirely
            // off screen.
            onSave.animateTo(1f)
            actions.close()
        }
    }

    // Scrim over the media; a tap on it closes the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer(remember(anchor, widthFraction) { GraphicsLayerAction(anchor, widthFraction) })
            .background(sheetColors().scrim)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { close() },
    )
    // Both flags give a side sheet and only isOffline gives a bottom sheet; with neither flag,
    // only the scrim is drawn.
    if (isOffline && hasPaywall) {
        // Side sheet at the end, sliding out by its own measured width.
        val sheetWidth = remember { mutableFloatStateOf(0f) }
        // Only the start corners are rounded, because the sheet sits flush against the end edge.
        val shape = RoundedCornerShape(
            topStart = SheetCornerRadius,
            topEnd = 0.dp,
            bottomEnd = 0.dp,
            bottomStart = SheetCornerRadius,
        )
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .fillMaxWidth(0.42f)
                .onSizeChanged { sheetWidth.floatValue = it.width.toFloat() }
                .graphicsLayer { translationX = onSave.value * sheetWidth.floatValue }
                .shadow(16.dp, shape)
                .clip(shape)
                .background(sheetColors().bgPrimary)
                .statusBarsPadding()
                .navigationBarsPadding()
                // Taps inside the sheet must not reach the scrim.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        ) {
            // Passing close lets the content dismiss the sheet with the same fade and slide as a
            // scrim tap.
            SheetContent(actions, footerState, ::close, false)
        }
    } else if (isOffline) {
        // Bottom sheet, sliding down by its own measured height plus the drag offset.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .onSizeChanged { loadingState.floatValue = it.height.toFloat() }
                .graphicsLayer { translationY = onSave.value * loadingState.floatValue + retryState.floatValue }
                .shadow(16.dp, RoundedCornerShape(topStart = SheetCornerRadius, topEnd = SheetCornerRadius))
                .clip(RoundedCornerShape(topStart = SheetCornerRadius, topEnd = SheetCornerRadius))
                .background(sheetColors().bgPrimary)
                .navigationBarsPadding()
                // Taps inside the sheet must not reach the scrim.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .draggable(
                    state = rememberDraggableState { delta -> retryState.floatValue += delta },
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        // A drag past the corner radius closes the sheet; a shorter one springs back.
                        if (retryState.floatValue > with(scrollState) { SheetCornerRadius.toPx() }) {
                            // A positive offset means a downward drag, so only pulling the sheet
                            // down can close it.
                            close()
                        } else {
                            // The reset is immediate, not animated; the sheet jumps back to its
                            // resting position.
                            retryState.floatValue = 0f
                        }
                    },
                ),
        ) {
            SheetContent(actions, footerState, ::close, false)
        }
    }
}
