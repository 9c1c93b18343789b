/*
 * Draws the lookup bottom sheet in Jetpack Compose and every body it can show: word lookups,
 * sentence analyses, a saved confirmation, and message screens for non-English text, failures and
 * daily limits. DictionaryPanelHost reads controller.uiState, slides the sheet over a dimming
 * scrim and hands the state to PanelContent. PanelContent picks a body and a matching ActionBar
 * from the ContentState subtype. User actions go to LookupViewModel methods, and local state is
 * limited to animation, drag, press and text-expansion flags. Colors are read through
 * currentColors() from LocalAppColors, which the host provides, so the shared pieces (PanelCard,
 * MessageCard, PrimaryButton, SaveButton, Skeleton) all draw from one palette.
 */
package app.dictionary

import android.content.res.Configuration
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velnovia.player.account.LimitKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import theme.AppColors
import theme.AppType
import theme.DefaultAppColors
import theme.Radii
import theme.Sizes
import theme.Spacing
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * A static composition local, so providing a new palette recomposes the whole subtree instead of
 * tracking individual reads. Outside any provider it falls back to DefaultAppColors, the same
 * palette the host supplies.
 */
val LocalAppColors = staticCompositionLocalOf { DefaultAppColors }

/** Leitner stages in order: status key to its label. */
val leitnerStages = listOf(
    "new" to "\u062c\u062f\u06cc\u062f",
    "learning" to "\u062f\u0631 \u062d\u0627\u0644 \u06cc\u0627\u062f\u06af\u06cc\u0631\u06cc",
    "review" to "\u0645\u0631\u0648\u0631",
    "mastered" to "\u0645\u0633\u0644\u0637",
)

/**
 * The color parameter comes before modifier, so a caller that passes a modifier by position must
 * also pass a color, as SentenceContent does.
 */
@Composable
fun TextLink(
    text: String,
    color: Color = currentColors().textSecondary,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the ripple keeps the rounded corners. Padding comes after
    // clickable, so the 6 dp around the text is part of the tap target.
    Text(
        text,
        modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onClick).padding(6.dp),
        color = color,
        style = AppType.link,
    )
}

/**
 * When highlighted is true, both the background and the border switch to the highlight colors.
 * Only the quota messages pass true.
 */
@Composable
fun MessageCard(mood: Mood, title: String, body: String, highlighted: Boolean = false) {
    // One shape is shared by clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(Radii.card)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (highlighted) currentColors().surfaceHighlight else currentColors().surface)
            .border(1.dp, if (highlighted) currentColors().borderHighlight else currentColors().border, shape)
            .padding(Spacing.large),
        horizontalArrangement = Arrangement.spacedBy(Spacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mascot sits on the start side and the Column takes the rest of the row after the
        // large gap.
        MoodAnimation(mood, Sizes.mascotMessage)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                color = currentColors().textPrimary,
                style = AppType.section.copy(fontSize = AppType.messageBody.fontSize),
            )
            Text(body, color = currentColors().textSecondary, style = AppType.note)
        }
    }
}

/**
 * Shows the query as a headword only while there is no entry, then a speak button and a US/UK pill
 * bound to controller.ukAccent.
 */
@Composable
fun WordHeader(controller: LookupViewModel, state: LexicalUi) {
    val entry = state.entry
    Ltr {
        // The query is shown only when there is no entry; otherwise EntryHeader shows the headword.
        if (entry == null) {
            Text(state.headword, color = currentColors().textPrimary, style = AppType.headword)
        }
    }
    // Pronunciation: the play button speaks the word in the chosen accent; the US/UK toggle is kept.
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium), verticalAlignment = Alignment.CenterVertically) {
        // ukAccent is read inside the click lambda, so a tap speaks with the accent chosen at that
        // moment, not the one from the last composition.
        Icon(
            Icons.AutoMirrored.Filled.VolumeUp,
            "\u067e\u062e\u0634 \u062a\u0644\u0641\u0638",
            Modifier.size(18.dp).clickable { controller.speaker.speak(state.headword, controller.ukAccent.value) },
            tint = currentColors().accent,
        )
        // The whole pill is one Role.Switch clickable. A tap on either label calls toggleAccent,
        // so tapping the label that is already selected still flips the accent.
        Row(
            Modifier.clip(CircleShape).border(1.dp, currentColors().border, CircleShape)
                .clickable(role = Role.Switch, onClick = controller::toggleAccent),
        ) {
            // US maps to false and UK to true, so exactly one label is selected.
            for ((label, isUk) in listOf("US" to false, "UK" to true)) {
                // Reading ukAccent.value during composition makes the pill recompose when the
                // accent changes.
                val selected = controller.ukAccent.value == isUk
                Text(
                    label,
                    Modifier.background(if (selected) currentColors().surfaceVariant else Color.Transparent)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = if (selected) currentColors().textPrimary else currentColors().textSecondary,
                    style = AppType.tag,
                )
            }
        }
    }
}

/**
 * Hosts the sheet. sheetOffset runs from 0 (resting) to 1 (pushed down by its own height), and
 * dragOffset adds finger movement in pixels. Showing animates the offset to 0 and the scrim to 1.
 * Dismissing goes through dismissPanel, which hides the sheet before the controller is told.
 */
@Composable
fun DictionaryPanelHost(controller: LookupViewModel, showHandle: Boolean, bottomInset: Float) {
    val colors = DefaultAppColors
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Starts at 1, fully below its resting place, so the first appearance slides up instead of
    // popping in.
    val sheetOffset = remember { Animatable(1f) }
    // The scrim alpha multiplies the 0.4 black layer, so the darkest the backdrop gets is 40%
    // black.
    val scrim = remember { Animatable(0f) }
    // Only downward drags are kept, because coerceAtLeast(0) stops upward movement. onDragStopped
    // resets the value to 0, so releasing snaps the sheet back and never dismisses it.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // The offset is sheetOffset times this height plus the drag. For example, a height of 800 px,
    // a sheetOffset of 0.5 and a drag of 40 px place the sheet 440 px below its resting position.
    var sheetHeight by remember { mutableFloatStateOf(0f) }
    var closing by remember { mutableStateOf(false) }
    // Reading uiState.value here makes the host recompose on every panel change.
    val panel = controller.uiState.value
    // visible is false only when the panel is Hidden and closing is false.
    val visible = !(panel == Hidden && !closing)
    LaunchedEffect(Unit) { closing = false }
    // The effect is keyed on visible, so a flip cancels the running slide and starts toward the
    // new target from the current position.
    LaunchedEffect(visible) { sheetOffset.animateTo(if (visible) 0f else 1f) }
    // The scrim fades in each time the sheet shows. Dismissing fades it back to 0 through
    // dismissPanel.
    LaunchedEffect(visible) { if (visible) scrim.animateTo(1f) }
    // Material components inside, such as the progress indicators, pick up the default
    // MaterialTheme values.
    MaterialTheme {
        CompositionLocalProvider(LocalAppColors provides colors) {
            // This one lambda is passed to the scrim tap and, through PanelContent, to the header
            // close button, the close OutlineButton and the AddedPanel timer.
            val close = { dismissPanel(scope, scrim, sheetOffset, controller) }
            Box(Modifier.fillMaxSize()) {
                // The scrim exists only while visible. Once the panel is Hidden, nothing
                // full-screen is left to catch taps; the sheet itself stays composed below the
                // edge.
                if (visible) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .alpha(scrim.value)
                            .background(Color.Black.copy(alpha = 0.4f))
                            .clickable(onClick = close),
                    )
                }
                // The offset comes before draggable, clip and background, so the drag area, the
                // rounded corners and the fill all move with the sheet. Measurement is unaffected,
                // because offset does not change size.
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .onSizeChanged { sheetHeight = it.height.toFloat() }
                        .offset { IntOffset(0, (sheetOffset.value * sheetHeight + dragOffset).roundToInt()) }
                        .draggable(
                            rememberDraggableState { delta -> dragOffset = (dragOffset + delta).coerceAtLeast(0f) },
                            Orientation.Vertical,
                            onDragStopped = { dragOffset = 0f },
                        )
                        .clip(RoundedCornerShape(topStart = Radii.card, topEnd = Radii.card))
                        .background(colors.surface)
                        .padding(bottom = with(density) { bottomInset.toDp() }),
                ) {
                    // Called inside the Column, so PanelContent receives ColumnScope for its
                    // weight and align modifiers.
                    PanelContent(controller, panel, onClose = close, showHandle = showHandle)
                }
            }
        }
    }
}

/**
 * Starts two coroutines in parallel: the scrim fades out while the sheet slides down.
 * controller.dismiss runs only after the slide finishes, so the old content stays drawn while it
 * leaves. If the scope is cancelled, or another animateTo interrupts the slide, the coroutine ends
 * with a cancellation and dismiss is never called.
 */
fun dismissPanel(
    scope: CoroutineScope,
    scrim: Animatable<Float, AnimationVector1D>,
    sheetOffset: Animatable<Float, AnimationVector1D>,
    controller: LookupViewModel,
) {
    scope.launch { scrim.animateTo(0f) }
    scope.launch {
        sheetOffset.animateTo(1f)
        controller.dismiss()
    }
}

/**
 * Marked ReadOnlyComposable because it only reads a composition local, so Compose can skip
 * creating a group for the call.
 */
@Composable
@ReadOnlyComposable
fun currentColors(): AppColors = LocalAppColors.current

/**
 * Bolds and colors the first match of word in text, case-insensitively. For example, "running" (7
 * letters) becomes the stem "runnin", and \brunnin[a-z]* matches "running". "make" has only 4
 * letters and stays whole, so "making" is not matched. A phrase with a space is matched whole.
 */
@Composable
fun highlightWord(text: String, word: String): AnnotatedString {
    val accent = currentColors().accent
    val lower = word.lowercase(Locale.ROOT)
    // Longer single words drop their last letter so inflected forms still match.
    val stem = Pattern.quote(if (lower.length > 4 && !lower.contains(' ')) lower.dropLast(1) else lower)
    // Only the first match is styled. The pattern anchors at a word boundary, so the stem cannot
    // match in the middle of another word.
    val match = Regex("\\b$stem[a-z]*", RegexOption.IGNORE_CASE).find(text)
    return buildAnnotatedString {
        if (match == null) {
            append(text)
        } else {
            // The text before the match is appended unstyled.
            append(text.substring(0, match.range.first))
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
                append(match.value)
            }
            // range.last is inclusive, so the unstyled tail starts one past it.
            append(text.substring(match.range.last + 1))
        }
    }
}

/** Text, background and border colors for a phrase type. */
fun tagColors(type: PhraseType?, colors: AppColors): Triple<Color, Color, Color>? = when (type) {
    // Each branch returns text, background and border colors, in that order, which PhraseCard and
    // TagChip read as first, second and third.
    PhraseType.Idiom -> Triple(colors.warning, colors.warningContainer, colors.warningBorder)
    PhraseType.PhrasalVerb -> Triple(colors.info, colors.infoContainer, colors.infoBorder)
    PhraseType.Collocation -> Triple(colors.special, colors.specialContainer, colors.specialBorder)
    else -> null
}

/**
 * Gives the English label for each typed phrase, and null for a null or other type, so callers can
 * omit the tag.
 */
fun phraseTypeLabel(type: PhraseType?): String? = when (type) {
    PhraseType.Idiom -> "idiom"
    PhraseType.PhrasalVerb -> "phrasal verb"
    PhraseType.Collocation -> "collocation"
    else -> null
}

/**
 * Taps are enabled only in Idle, so taps during Saving or after Saved do nothing. The container
 * turns to the success color only in Saved.
 */
@Composable
fun SaveButton(state: ChipStatus, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(if (state == ChipStatus.Saved) currentColors().successContainer else currentColors().surfaceVariant)
            .clickable(enabled = state == ChipStatus.Idle, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            ChipStatus.Idle -> Icon(
                Icons.Filled.Add,
                contentDescription = "\u0627\u0641\u0632\u0648\u062f\u0646 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631",
                modifier = Modifier.size(14.dp),
                tint = currentColors().textPrimary,
            )
            ChipStatus.Saving -> CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = currentColors().textPrimary,
                strokeWidth = 1.5.dp,
            )
            ChipStatus.Saved -> Icon(
                Icons.Filled.Check,
                contentDescription = "\u0630\u062e\u06cc\u0631\u0647 \u0634\u062f",
                modifier = Modifier.size(14.dp),
                tint = currentColors().success,
            )
        }
    }
}

@Composable
fun TeacherBadge() {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        MoodAnimation(Mood.Thinking, Sizes.mascotSmall)
        Text(
            "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f",
            color = currentColors().accent,
            style = AppType.section,
        )
    }
}

/**
 * In landscape the third line is dropped, so the placeholder takes less height where the screen is
 * short.
 */
@Composable
fun LoadingCard() {
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    PanelCard {
        // The bar widths are fractions of the card width: 40% for a title-like line, then
        // full-width lines.
        Skeleton(0.4f, 18.dp)
        Skeleton(1f, 12.dp)
        if (!landscape) Skeleton(0.7f, 12.dp)
    }
}

@Composable
fun PanelCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.card))
            .background(currentColors().surface)
            .padding(Spacing.large),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        content()
    }
}

@Composable
fun DirectionalText(text: String, ltr: Boolean) {
    val content: @Composable () -> Unit = {
        Text(text, color = currentColors().textPrimary, style = AppType.messageBody)
    }
    if (ltr) {
        Ltr(content)
    } else {
        content()
    }
}

@Composable
fun ExampleCard(entry: LexicalEntry, query: String) {
    // The early return draws nothing at all, not even an empty card, when the entry has no
    // example.
    val example = entry.example ?: return
    PanelCard {
        Ltr {
            // The query, not the entry's own word, is highlighted inside the example through
            // highlightWord's stem match.
            Text(highlightWord(example, query), color = currentColors().textPrimary, style = AppType.messageBody)
        }
    }
}

@Composable
fun ExplanationSection(controller: LookupViewModel, state: LexicalUi) {
    // Each state of the AI explanation gets its own view, and both the available state and the
    // failed state retry through the same requestAiExplain.
    when (val explanation = state.explain) {
        ExplainAvailable -> {
            // The link row is clipped to rounded corners before it becomes clickable, so the
            // ripple stays inside the rounded row.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = controller::requestAiExplain)
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(14.dp), tint = currentColors().accent)
                Text(
                    "\u062a\u0648\u0636\u06cc\u062d \u0628\u06cc\u0634\u062a\u0631 \u0628\u0627 \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f",
                    color = currentColors().accent,
                    style = AppType.link,
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, modifier = Modifier.size(14.dp), tint = currentColors().accent)
            }
        }
        ExplainLoading -> {
            // The loading card appears only while progressShown is set; otherwise this state
            // draws nothing.
            if (controller.progressShown.value) LoadingCard()
        }
        is ExplanationReady -> PanelCard {
            Text(explanation.text, color = currentColors().textPrimary, style = AppType.messageBody)
        }
        // Tiny spacing keeps the upgrade link close under its message card.
        QuotaReached -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.tiny)) {
            MessageCard(
                Mood.Tired,
                "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
                "\u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647. \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u062f\u0631 \u06a9\u0627\u0631 \u0646\u06cc\u0633\u062a.",
                true,
            )
            // The color is passed by position, so the link uses the accent instead of the
            // secondary text default.
            TextLink(
                "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
                currentColors().accent,
                onClick = controller::onPaywallTapped,
            )
        }
        ExplainLoginRequired -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.tiny)) {
            MessageCard(
                Mood.Login,
                "\u0628\u0631\u0627\u06cc \u062a\u0648\u0636\u06cc\u062d \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0648\u0627\u0631\u062f \u0634\u0648",
                "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0628\u0631\u0627\u06cc \u062d\u0633\u0627\u0628\u200c\u0647\u0627\u06cc \u0648\u06cc\u0648\u0627 \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u0647.",
            )
            TextLink(
                "\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627",
                currentColors().accent,
                onClick = controller::onLoginTapped,
            )
        }
        // On failure only a retry link is shown; tapping it requests the explanation again.
        ExplanationFailed -> TextLink(
            "\u062c\u0648\u0627\u0628 \u0646\u06cc\u0627\u0645\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u0645\u061f",
            currentColors().accent,
            onClick = controller::requestAiExplain,
        )
    }
}

/**
 * drawBehind comes before padding, so the 1 dp rule is drawn across the full top edge of the bar,
 * not just above the padded content.
 */
@Composable
fun ActionBar(content: @Composable ColumnScope.() -> Unit) {
    val border = currentColors().border
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind { drawLine(border, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx()) }
            .padding(start = Spacing.page, top = Spacing.large, end = Spacing.page, bottom = Spacing.page),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        content()
    }
}

/**
 * A weighted Spacer pushes the open-in-app link and the close button to the end of the row, away
 * from the brand label.
 */
@Composable
fun PanelHeader(openInApp: () -> Unit, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Spacing.page, end = Spacing.page, bottom = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.PlayCircle, contentDescription = null, modifier = Modifier.size(14.dp), tint = currentColors().accent)
            Text("\u0648\u06cc\u0648\u0627 \u067e\u0644\u06cc\u0631", color = currentColors().accent, style = AppType.link)
        }
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = openInApp)
                .padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062f\u0631 \u0648\u06cc\u0648\u0627",
                color = currentColors().textSecondary,
                style = AppType.link,
            )
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(13.dp), tint = currentColors().textSecondary)
        }
        // The close button is a fixed-size circle, so its tap target does not depend on the icon
        // size.
        Box(
            modifier = Modifier
                .size(Sizes.closeButton)
                .clip(CircleShape)
                .background(currentColors().surface)
                .clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "\u0628\u0633\u062a\u0646",
                modifier = Modifier.size(16.dp),
                tint = currentColors().textSecondary,
            )
        }
    }
}

/**
 * Finds the stage index from card.box. A status that matches no key in leitnerStages gives -1,
 * which coerceAtLeast turns into 0, so it is drawn as the first stage.
 */
@Composable
fun LeitnerProgress(card: LeitnerStatus) {
    val status = card.box
    // For example, "review" gives stage 2: segments 0 and 1 are drawn muted, segment 2 in the
    // accent and segment 3 as empty.
    val stage = leitnerStages.indexOfFirst { it.first == status }.coerceAtLeast(0)
    val shape = RoundedCornerShape(Radii.card)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(currentColors().surface)
            .border(1.dp, currentColors().border, shape)
            .padding(Spacing.large),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(20.dp).clip(CircleShape).background(currentColors().successContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(12.dp), tint = currentColors().success)
            }
            Text(
                "\u062a\u0648 \u062c\u0639\u0628\u0647\u200c\u06cc \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0647\u0633\u062a",
                color = currentColors().textPrimary,
                style = AppType.section,
            )
            Spacer(Modifier.weight(1f))
        }
        // With a null status only the confirmation row is shown; the four-segment track is
        // skipped.
        if (status != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each stage column has weight 1, so the four segments share the width equally.
                leitnerStages.forEachIndexed { index, (_, label) ->
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(5.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        index < stage -> currentColors().accentMuted
                                        index == stage -> currentColors().accent
                                        else -> currentColors().surfaceVariant
                                    },
                                ),
                        )
                        Text(
                            label,
                            color = if (index == stage) currentColors().textPrimary else currentColors().textTertiary,
                            textAlign = TextAlign.Center,
                            style = AppType.note.copy(fontWeight = if (index == stage) FontWeight.ExtraBold else FontWeight.Medium),
                        )
                    }
                }
            }
        }
    }
}

/**
 * With no entry, this shows only the header plus one blocking message or a loading card, and
 * returns before the explanation and the example. With an entry, it shows the header, explanation
 * and example, in that order.
 */
@Composable
fun WordContent(controller: LookupViewModel, state: LexicalUi) {
    WordHeader(controller, state)
    val entry = state.entry
    if (entry == null) {
        // Any aiBlocked value other than the two handled here falls to the loading card. That card
        // appears only while progressShown is true; otherwise the area below the header is empty.
        when (state.aiBlocked) {
            ExplainLoginRequired -> MessageCard(
                Mood.Login,
                "\u0627\u06cc\u0646 \u06cc\u06a9\u06cc \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a",
                "\u0628\u0631\u0627\u06cc \u0645\u0639\u0646\u06cc\u200c\u0627\u0634 \u0627\u0632 \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f\u060c \u0648\u0627\u0631\u062f \u0648\u06cc\u0648\u0627 \u0634\u0648.",
            )
            QuotaReached -> MessageCard(
                Mood.Tired,
                "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
                "\u0627\u06cc\u0646 \u06cc\u06a9\u06cc \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a. \u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647\u061b \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u0646\u06cc\u0633\u062a.",
                true,
            )
            else -> {
                if (controller.progressShown.value) LoadingCard()
            }
        }
        return
    }
    // EntryHeader takes over the headword here, which is why WordHeader draws the query only when
    // there is no entry.
    EntryHeader(state.headword, entry)
    ExplanationSection(controller, state)
    ExampleCard(entry, state.headword)
}

@Composable
fun ColumnScope.WordActions(controller: LookupViewModel, state: LexicalUi) {
    val entry = state.entry
    val aiBlocked = state.aiBlocked
    // Branch order matters. Every entry == null case is handled before state.save is read, and an
    // unknown aiBlocked falls through to a disabled add button that keeps the bar's height.
    if (entry == null && aiBlocked == ExplainLoginRequired) {
        PrimaryButton("\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627", onClick = controller::onLoginTapped)
    } else if (entry == null && aiBlocked == QuotaReached) {
        PrimaryButton(
            "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
            Icons.Filled.WorkspacePremium,
            onClick = controller::onPaywallTapped,
        )
    } else if (entry == null) {
        PrimaryButton(
            "\u0627\u0641\u0632\u0648\u062f\u0646 \u0628\u0647 \u062c\u0639\u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631",
            Icons.Filled.Add,
            enabled = false,
            onClick = {},
        )
    } else {
        // SaveLoginPrompt shows the login prompt, and InBox shows the Leitner progress instead of
        // the add button. Every other save state keeps the add button.
        when (val save = state.save) {
            SaveLoginPrompt -> LoginPrompt(controller, state.headword)
            is InBox -> LeitnerProgress(save.status)
            else -> {
                // A SaveFailed message takes precedence. Otherwise state.saveError is shown, so an
                // error stored outside the save state still reaches the user.
                val notice = (save as? SaveFailed)?.message ?: state.saveError
                if (notice != null) {
                    Text(
                        notice,
                        Modifier.fillMaxWidth(),
                        color = currentColors().warning,
                        textAlign = TextAlign.Center,
                        style = AppType.note,
                    )
                }
                // The button shows a spinner, and ignores taps, only while the save is
                // SaveInProgress.
                PrimaryButton(
                    "\u0627\u0641\u0632\u0648\u062f\u0646 \u0628\u0647 \u062c\u0639\u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631",
                    Icons.Filled.Add,
                    loading = save == SaveInProgress,
                    onClick = controller::add,
                )
            }
        }
    }
}

@Composable
fun LimitReachedMessage(panel: LimitReached) {
    // Shift ASCII digits to Extended Arabic-Indic (Persian) digits.
    val digits = panel.kind.dailyLimit.toString().map { if (it in '0'..'9') it + 1728 else it }.joinToString("")
    // For example, a dailyLimit of 20 gives '2' and '0', each shifted by 1728 (U+0032 becomes
    // U+06F2). The same digits string fills every placeholder in the title and body.
    when (panel.kind) {
        LimitKind.Meaning -> InfoMessage(
            Mood.Tired,
            Sizes.mascotLarge,
            "$digits \u0645\u0639\u0646\u06cc \u0631\u0627\u06cc\u06af\u0627\u0646 \u0627\u0645\u0631\u0648\u0632 \u062a\u0645\u0648\u0645 \u0634\u062f",
            "\u0628\u062f\u0648\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647\u060c \u0631\u0648\u0632\u06cc $digits \u06a9\u0644\u0645\u0647 \u0631\u0648 \u0645\u06cc\u200c\u062a\u0648\u0646\u06cc \u0645\u0639\u0646\u06cc \u06a9\u0646\u06cc \u0648 \u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 $digits \u062a\u0627 \u062f\u0627\u0631\u06cc. \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647\u200c\u06cc \u0648\u06cc\u0648\u0627 \u0633\u0642\u0641\u06cc \u0646\u06cc\u0633\u062a.",
        )
        LimitKind.Translation -> InfoMessage(
            Mood.Tired,
            Sizes.mascotLarge,
            "$digits \u062a\u0631\u062c\u0645\u0647\u200c\u06cc \u0631\u0627\u06cc\u06af\u0627\u0646 \u0627\u0645\u0631\u0648\u0632 \u062a\u0645\u0648\u0645 \u0634\u062f",
            "\u062a\u0631\u062c\u0645\u0647\u200c\u06cc \u0639\u0628\u0627\u0631\u062a \u0648 \u062c\u0645\u0644\u0647 \u0628\u0627 \u06a9\u0634\u06cc\u062f\u0646 \u0627\u0646\u06af\u0634\u062a \u0631\u0648\u06cc \u06a9\u0644\u0645\u0647\u200c\u0647\u0627\u060c \u0628\u062f\u0648\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0631\u0648\u0632\u06cc $digits \u0628\u0627\u0631\u0647. \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0647\u0631 \u0686\u0642\u062f\u0631 \u0628\u062e\u0648\u0627\u06cc.",
        )
    }
}

@Composable
fun ColumnScope.LoginPrompt(controller: LookupViewModel, word: String?) {
    MessageCard(
        Mood.Login,
        "\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648",
        if (word != null) {
            "\u0628\u0639\u062f \u0627\u0632 \u0648\u0631\u0648\u062f\u060c $word \u062e\u0648\u062f\u0634 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0647."
        } else {
            "\u0628\u0639\u062f \u0627\u0632 \u0648\u0631\u0648\u062f\u060c \u062e\u0648\u062f\u0634 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0647."
        },
    )
    // Login and later both go to the controller. This composable keeps no state of its own.
    PrimaryButton("\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627", onClick = controller::onLoginTapped)
    TextLink(
        "\u0628\u0639\u062f\u0627\u064b",
        modifier = Modifier.align(Alignment.CenterHorizontally),
        onClick = controller::later,
    )
}

@Composable
fun Ltr(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        content()
    }
}

@Composable
fun EntryHeader(word: String, entry: LexicalEntry) {
    // listOfNotNull drops a missing phonetic or part of speech. When both are missing, the tag
    // line is skipped entirely.
    val tags = listOfNotNull(entry.phonetic, entry.pos)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.tiny)) {
        Text(word, color = currentColors().textPrimary, style = AppType.headword)
        if (tags.isNotEmpty()) {
            // The two tags are joined with a bullet padded by three spaces on each side.
            Text(tags.joinToString("   \u2022   "), color = currentColors().textSecondary, style = AppType.subtitle)
        }
        // The meaning, then up to two others.
        Text((listOf(entry.main) + entry.alts).joinToString("\u060c "), color = currentColors().textPrimary, style = AppType.messageBody)
    }
}

@Composable
fun InfoMessage(
    mood: Mood,
    size: Dp,
    title: String,
    body: String?,
    actions: @Composable () -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MoodAnimation(mood, size)
        Text(title, color = currentColors().textPrimary, textAlign = TextAlign.Center, style = AppType.messageTitle)
        if (body != null) {
            Text(body, color = currentColors().textSecondary, textAlign = TextAlign.Center, style = AppType.messageBody)
        }
        actions()
    }
}

@Composable
fun OutlineButton(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Radii.button)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(Sizes.buttonHeight)
            .clip(shape)
            .border(1.dp, currentColors().border, shape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = currentColors().textPrimary, style = AppType.button)
    }
}

@Composable
fun PhraseCard(item: ChipUi, showMeaning: Boolean = true, onSave: () -> Unit) {
    // When tagColors returns null, each color falls back to the generic phrase colors, so untyped
    // phrases still get a tinted pill.
    val tag = tagColors(item.phrase.kind, currentColors())
    val textColor = tag?.first ?: currentColors().textPrimary
    val background = tag?.second ?: currentColors().phraseBackground
    val borderColor = tag?.third ?: currentColors().phraseBorder
    val shape = RoundedCornerShape(Radii.phrase)
    // widthIn(max = 300.dp) caps the pill's width, so long phrases wrap instead of stretching
    // across the row.
    Row(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(shape)
            .background(background)
            .border(1.dp, borderColor, shape)
            .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets the text column shrink so the save button stays visible,
        // without forcing a short pill to full width.
        Column(Modifier.weight(1f, fill = false)) {
            Ltr {
                Text(item.phrase.text, color = textColor, style = AppType.subtitle)
            }
            if (showMeaning) {
                Text(item.phrase.meaningFa, color = currentColors().textSecondary, style = AppType.caption)
            }
        }
        // The save button is tied to this chip's status, so each phrase shows its own idle, saving
        // or saved state.
        SaveButton(item.status, onSave)
    }
}

@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Sizes.buttonHeight)
            .alpha(if (!enabled) 0.4f else 1f)
            .clip(RoundedCornerShape(Radii.button))
            .background(currentColors().accent)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading replaces both the icon and the text with a spinner. The button's fixed height
        // means the bar does not jump.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = currentColors().onAccent,
                strokeWidth = 2.dp,
            )
        } else {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = currentColors().onAccent)
                Spacer(Modifier.width(8.dp))
            }
            Text(text, color = currentColors().onAccent, style = AppType.button)
        }
    }
}

@Composable
fun AddedPanel(controller: LookupViewModel, panel: SavedState, onClose: () -> Unit) {
    // progress is keyed on panel, so a new SavedState restarts the countdown at 0.
    val progress = remember(panel) { Animatable(0f) }
    var pressed by remember { mutableStateOf(false) }
    // The effect restarts when pressed changes. A press cancels the running animation and leaves
    // progress where it stopped. On release, the remaining time is (1 - progress) x 5000 ms; for
    // example, releasing at 0.6 resumes with 2000 ms left. onClose runs only if the animation
    // completes.
    LaunchedEffect(panel, pressed) {
        // Holding a finger on the panel pauses the auto-close countdown, which runs 5 s in all.
        if (!pressed) {
            progress.animateTo(1f, tween(((1f - progress.value) * 5000).toInt(), easing = LinearEasing))
            onClose()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // tryAwaitRelease returns on both release and cancellation, so pressed is reset in
                // either case and the countdown resumes.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                )
            }
            .padding(top = Spacing.large),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.page),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MoodAnimation(Mood.Happy, 104.dp)
            Text(
                "\u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f",
                color = currentColors().textPrimary,
                style = AppType.messageTitle,
            )
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(1.dp, currentColors().border, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An English label is laid out left to right at normal weight; any other label
                // stays in the surrounding direction and is drawn extra bold.
                if (panel.isEnglishLabel) {
                    Ltr {
                        Text(panel.label, color = currentColors().textPrimary, style = AppType.caption)
                    }
                } else {
                    Text(
                        panel.label,
                        color = currentColors().textPrimary,
                        style = AppType.caption.copy(fontWeight = FontWeight.ExtraBold),
                    )
                }
                Text(panel.fa, color = currentColors().textSecondary, style = AppType.caption)
            }
            Text(
                "\u0641\u0631\u062f\u0627 \u0628\u0627 \u0647\u0645 \u0645\u0631\u0648\u0631\u0634 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645!",
                Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(Radii.card))
                    .background(currentColors().surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = currentColors().textPrimary,
                style = AppType.note,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.page, top = Spacing.large, end = Spacing.page, bottom = Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(currentColors().surfaceVariant),
            ) {
                // The inner bar fills progress.value of the track width, growing from 0 to the
                // full width as the countdown runs.
                Box(Modifier.fillMaxWidth(progress.value).height(3.dp).background(currentColors().accent))
            }
            // Undo is offered only while the countdown bar is running; once it completes, onClose
            // dismisses the panel.
            TextLink("\u0644\u063a\u0648", onClick = controller::undo)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SentenceContent(controller: LookupViewModel, sentence: SentenceUi) {
    val text = sentence.text
    // Both flags are keyed on the sentence text, so a new sentence starts collapsed and is
    // measured again.
    var expanded by remember(text) { mutableStateOf(false) }
    var overflowing by remember(text) { mutableStateOf(false) }
    Ltr {
        Text(
            sentence.text,
            color = currentColors().textPrimary,
            maxLines = if (expanded) Int.MAX_VALUE else 4,
            onTextLayout = { if (!expanded) overflowing = it.hasVisualOverflow },
            style = AppType.messageBody,
        )
    }
    // The toggle appears only when the collapsed text is cut off at four lines, or while it is
    // expanded.
    if (overflowing || expanded) {
        TextLink(
            if (expanded) "\u06a9\u0645\u062a\u0631" else "\u0628\u06cc\u0634\u062a\u0631",
            currentColors().accent,
            Modifier.padding(top = 0.dp),
            onClick = { expanded = !expanded },
        )
    }
    when (val analysis = sentence.state) {
        SentenceAnalysis.Loading -> {
            // The loading placeholders appear only while progressShown is true; otherwise the
            // Loading state adds nothing below the sentence.
            if (controller.progressShown.value) {
                LoadingCard()
                Text(
                    "\u0639\u0628\u0627\u0631\u062a\u200c\u0647\u0627\u06cc \u0645\u0647\u0645 \u0627\u06cc\u0646 \u062c\u0645\u0644\u0647",
                    color = currentColors().textTertiary,
                    style = AppType.section,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                    // Row weights share the width in proportion. A total of 0.9 gives about 33%,
                    // 28% and 39% of the space left after spacing.
                    listOf(0.3f, 0.25f, 0.35f).forEach { weight ->
                        Box(Modifier.weight(weight)) {
                            Skeleton(1f, 44.dp)
                        }
                    }
                }
            }
        }
        is Ready -> {
            PanelCard {
                Text(analysis.translation, color = currentColors().textPrimary, style = AppType.subtitle)
            }
            // Indices come from withIndex over the full items list, so saveEntry always receives
            // the position in analysis.chips, not in the filtered lists. Only the first selected
            // item is drawn here, and every selected item is excluded from the list below.
            val selected = analysis.chips.withIndex().firstOrNull { it.value.isSelection }
            // When no chip is a selection, the selected heading and card are skipped. The other
            // phrases are still listed.
            if (selected != null) {
                val (index, item) = selected
                Text(
                    "\u0647\u0645\u06cc\u0646\u06cc \u06a9\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0631\u062f\u06cc",
                    color = currentColors().textTertiary,
                    style = AppType.section,
                )
                // The selected chip is drawn without its meaning, since the heading above it
                // already identifies it.
                PhraseCard(item, showMeaning = false, onSave = { controller.saveEntry(index) })
            }
            val others = analysis.chips.withIndex().filter { !it.value.isSelection }
            if (others.isNotEmpty()) {
                Text(
                    "\u0639\u0628\u0627\u0631\u062a\u200c\u0647\u0627\u06cc \u0645\u0647\u0645 \u0627\u06cc\u0646 \u062c\u0645\u0644\u0647",
                    color = currentColors().textTertiary,
                    style = AppType.section,
                )
                // A FlowRow wraps the phrase pills onto new lines as the width runs out.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    others.forEach { (index, item) ->
                        PhraseCard(item, onSave = { controller.saveEntry(index) })
                    }
                }
            }
        }
        is Quota -> {
            MessageCard(
                Mood.Tired,
                "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
                "\u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647. \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u062f\u0631 \u06a9\u0627\u0631 \u0646\u06cc\u0633\u062a.",
                true,
            )
            // The quota state still shows per-word dictionary meanings. Tapping a token calls
            // selectWord with its index in analysis.words.
            val entry = analysis.entry
            // With no tokens, the selected word row is hidden too, even if selected is set.
            if (analysis.words.isNotEmpty()) {
                Text(
                    "\u0645\u0639\u0646\u06cc \u062a\u06a9\u200c\u06a9\u0644\u0645\u0647\u200c\u0647\u0627 \u0627\u0632 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc",
                    color = currentColors().textTertiary,
                    style = AppType.section,
                )
                Ltr {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                        verticalArrangement = Arrangement.spacedBy(Spacing.small),
                    ) {
                        analysis.words.forEachIndexed { index, token ->
                            TextLink(token, onClick = { controller.selectWord(index) })
                        }
                    }
                }
                if (analysis.selected != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Radii.card))
                            .background(currentColors().surface)
                            .padding(horizontal = Spacing.large, vertical = Spacing.medium),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.large),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Ltr {
                            Text(analysis.selected, color = currentColors().textPrimary, style = AppType.headword)
                        }
                        // When there is no entry, the row shows the not-found text in place of a
                        // meaning, and the save button is left out.
                        val meaning = entry?.main
                            ?: "\u0627\u06cc\u0646 \u06a9\u0644\u0645\u0647 \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a"
                        Text(
                            meaning,
                            Modifier.weight(1f),
                            color = currentColors().textPrimary,
                            style = AppType.subtitle,
                        )
                        if (entry != null) {
                            // After the word is saved the button shows Saved, which also disables
                            // further taps on it.
                            SaveButton(
                                if (analysis.saved) ChipStatus.Saved else ChipStatus.Idle,
                                controller::addSelectedWord,
                            )
                        }
                    }
                }
            }
        }
        SentenceAnalysis.LoginRequired -> MessageCard(
            Mood.Login,
            "\u0628\u0631\u0627\u06cc \u062a\u0631\u062c\u0645\u0647\u200c\u06cc \u062c\u0645\u0644\u0647 \u0648\u0627\u0631\u062f \u0634\u0648",
            "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u062c\u0645\u0644\u0647\u200c\u0647\u0627 \u0631\u0648 \u0628\u0631\u0627\u06cc \u062d\u0633\u0627\u0628\u200c\u0647\u0627\u06cc \u0648\u06cc\u0648\u0627 \u062a\u0631\u062c\u0645\u0647 \u0645\u06cc\u200c\u06a9\u0646\u0647.",
        )
    }
}

@Composable
fun ColumnScope.SentenceActions(controller: LookupViewModel, sentence: SentenceUi) {
    if (sentence.askLogin) {
        LoginPrompt(controller, null)
        return
    }
    val notice = sentence.saveError
    if (notice != null) {
        Text(
            notice,
            Modifier.fillMaxWidth(),
            color = currentColors().warning,
            textAlign = TextAlign.Center,
            style = AppType.note,
        )
    }
    when (val analysis = sentence.state) {
        is Ready -> {
            // The save-all button is shown only while some unselected chip is still Idle. For
            // example, a selected Idle chip with every other chip Saved shows no button.
            if (analysis.chips.any { it.status == ChipStatus.Idle && !it.isSelection }) {
                PrimaryButton(
                    "\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0647\u0645\u0647\u200c\u06cc \u0639\u0628\u0627\u0631\u062a\u200c\u0647\u0627",
                    Icons.Filled.Add,
                    loading = analysis.savingAll,
                    onClick = controller::saveAll,
                )
            }
        }
        is Quota -> PrimaryButton(
            "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
            Icons.Filled.WorkspacePremium,
            onClick = controller::onPaywallTapped,
        )
        SentenceAnalysis.LoginRequired -> PrimaryButton(
            "\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627",
            onClick = controller::onLoginTapped,
        )
        // Loading adds nothing here; PanelContent hides the bar in that case unless a notice or
        // login prompt is present.
        SentenceAnalysis.Loading -> Unit
    }
}

@Composable
fun ColumnScope.PanelContent(
    controller: LookupViewModel,
    panel: ContentState,
    onClose: () -> Unit,
    showHandle: Boolean = true,
) {
    // The drag handle is drawn above every panel state, including Hidden, when showHandle is true.
    if (showHandle) {
        Box(
            Modifier
                .padding(top = Spacing.medium, bottom = Spacing.tiny)
                .align(Alignment.CenterHorizontally)
                .size(Sizes.handleWidth, Sizes.handleHeight)
                .clip(CircleShape)
                .background(currentColors().handle),
        )
    }
    // Hidden draws only the handle. SavedState replaces the header, the scroll area and the action bar
    // with its own layout.
    when (panel) {
        Hidden -> Unit
        is SavedState -> AddedPanel(controller, panel, onClose)
        else -> {
            PanelHeader(openInApp = controller::openInApp, onClose = onClose)
            // weight(1f, fill = false) caps the scroll area at the height left over, so the action
            // bar stays on screen while a short body is not stretched.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(start = Spacing.page, top = Spacing.tiny, end = Spacing.page, bottom = Spacing.page),
                verticalArrangement = Arrangement.spacedBy(Spacing.large),
            ) {
                // Each content state gets its own body. NotEnglish and Failed echo the input text
                // left to right in their action slot.
                when (panel) {
                    is Lexical -> WordContent(controller, panel.ui)
                    is SentenceState -> SentenceContent(controller, panel.ui)
                    is NotEnglish -> InfoMessage(
                        Mood.Thinking,
                        72.dp,
                        "\u0641\u0642\u0637 \u0645\u062a\u0646 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0645\u06cc\u200c\u0634\u0648\u062f",
                        null,
                    ) {
                        Ltr {
                            Text(
                                panel.echo,
                                color = currentColors().textSecondary,
                                textAlign = TextAlign.Center,
                                style = AppType.caption,
                            )
                        }
                    }
                    is Failed -> InfoMessage(
                        Mood.Sad,
                        Sizes.mascotLarge,
                        if (panel.offline) {
                            "\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0642\u0637\u0639 \u0634\u062f"
                        } else {
                            "\u06cc\u0647 \u0645\u0634\u06a9\u0644\u06cc \u067e\u06cc\u0634 \u0627\u0648\u0645\u062f"
                        },
                        "\u0627\u0648\u0647\u060c \u0646\u0634\u062f! \u0628\u06cc\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u0645.",
                    ) {
                        Ltr {
                            Text(
                                panel.echo,
                                color = currentColors().textTertiary,
                                textAlign = TextAlign.Center,
                                style = AppType.note,
                            )
                        }
                    }
                    is LimitReached -> LimitReachedMessage(panel)
                    else -> Unit
                }
            }
            // A sentence that is still loading, or has nothing left to save, needs no action bar.
            val hideActions = panel is SentenceState &&
                !panel.ui.askLogin &&
                panel.ui.saveError == null &&
                panel.ui.state.let { analysis ->
                    analysis == SentenceAnalysis.Loading ||
                        (analysis is Ready &&
                            analysis.chips.none { it.status == ChipStatus.Idle && !it.isSelection })
                }
            // Keep this in step with SentenceActions. The bar is hidden exactly when
            // SentenceActions would draw nothing: not login-required, no notice, and the analysis
            // is either Loading or Ready with no unselected Idle item. If either condition
            // changes without the other, an empty bar with only its top rule can appear, or a
            // needed button can disappear.
            if (!hideActions) {
                ActionBar {
                    // The OutlineButton covers NotEnglish, Failed and LimitReached, which have no
                    // actions of their own.
                    when (panel) {
                        is Lexical -> WordActions(controller, panel.ui)
                        is SentenceState -> SentenceActions(controller, panel.ui)
                        else -> {
                            // Failed is the only state with a retry button, placed above the close
                            // button.
                            if (panel is Failed) {
                                PrimaryButton("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647", onClick = controller::retry)
                            }
                            OutlineButton("\u0628\u0633\u062a\u0646", onClick = onClose)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun Skeleton(widthFraction: Float, height: Dp) {
    // Each Skeleton has its own infinite transition. The alpha climbs from 0.5 to 1 over 1100 ms
    // and then jumps back to 0.5, because RepeatMode.Restart starts over instead of reversing.
    val transition = rememberInfiniteTransition()
    val alpha by transition.animateFloat(
        0.5f,
        1f,
        infiniteRepeatable(tween(1100), RepeatMode.Restart),
    )
    // Alpha is applied before clip and background, so the whole rounded bar pulses.
    Box(
        Modifier
            .fillMaxWidth(widthFraction)
            .height(height)
            .alpha(alpha)
            .clip(RoundedCornerShape(Radii.skeleton))
            .background(currentColors().skeleton),
    )
}

@Composable
fun TagChip(text: String, colors: Triple<Color, Color, Color>? = null) {
    val shape = CircleShape
    val textColor = colors?.first ?: currentColors().textSecondary
    val borderColor = colors?.third ?: currentColors().border
    Text(
        text,
        Modifier
            .clip(shape)
            .background(colors?.second ?: Color.Transparent)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 9.dp, vertical = 1.dp),
        color = textColor,
        style = AppType.tag,
    )
}
