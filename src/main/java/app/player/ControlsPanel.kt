/*
 * Builds the Compose overlay drawn over the video player. PlayerOverlay stacks centered gesture
 * feedback, a bottom column of status chips and subtitles, a one-time gestures hint, a resume chip
 * and a fading controls layer, reading each from PlayerViewModel state on every recomposition.
 * CompactOverlay keeps only the feedback and the controls. The hint is dismissed through
 * HintPrefs, either by tapping it or by picking a subtitle word, and a local flag hides it at
 * once. The smaller composables share the Accent and OverlayColors palette, and SeekBar keeps its
 * own drag state, seeking only when a drag ends.
 */
package app.player

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.KeyboardDoubleArrowLeft
import androidx.compose.material.icons.rounded.KeyboardDoubleArrowRight
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.captions.CaptionState
import app.captions.DownloadState
import app.captions.LiveCaptionLines
import app.dictionary.Dictionary
import app.media.Selection
import app.settings.HintPrefs
import app.theme.AppTheme
import app.theme.OverlayColors
import app.common.toPersianDigits
import app.dictionary.Mood
import app.dictionary.MoodAnimation
import app.ui.AppTextStyles
import kotlin.math.abs

val OverlayLayer = 0

/**
 * This is read once, when this file's top-level values are initialized. It does not follow later
 * changes to AppTheme.colors. The same applies to OnAccent.
 */
val Accent: Color = AppTheme.colors.accent

val OnAccent: Color = AppTheme.colors.onAccent

/**
 * Status line for live captions: shows what the caption engine is doing and,
 * where it needs attention, lets the user jump to settings.
 */
@Composable
fun LiveCaptionStatus(model: PlayerViewModel, onSettings: () -> Unit) {
    // The captioner's state is read during composition, so the chip below switches as the caption
    // engine moves between states.
    val captioner = model.liveCaptioner
    when (captioner.state) {
        // Off draws nothing, so the status line takes no space in the bottom column.
        CaptionState.Off -> {}
        CaptionState.Loading -> StatusChip("زیرنویس زنده آماده می\u200cشود…")
        CaptionState.Listening -> {
            // The listening chip shows only until the first word arrives, final or partial; after
            // that it disappears.
            if (captioner.finalWords.value.isEmpty() && captioner.partialWords.value.isEmpty()) {
                StatusChip("● زیرنویس زنده گوش می\u200cدهد…")
            }
        }
        // Both texts of this chip are clickable and open settings; only the wording changes while
        // the listening model is downloading.
        CaptionState.NeedsModel -> StatusChip(
            if (model.liveCaptionState.value.state == DownloadState.Downloading)
                "زیرنویس زنده · در حال دانلود مدل شنیدن…"
            else
                "زیرنویس زنده · دانلود مدل شنیدن",
            onSettings
        )
        // Failure also routes to settings.
        CaptionState.Failed -> StatusChip("زیرنویس زنده روی این گوشی باز نشد", onSettings)
    }
}

/**
 * Circular icon button. When disabled it dims to 40% alpha and stops taking clicks. When active,
 * the fill, border and icon all switch to Accent. Clip comes before background so the fill is
 * round. Clickable comes before padding, so the padded circle is the touch target. The label
 * serves as both click label and content description, so a null label leaves the icon without one.
 */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    label: String?,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
    padding: Dp = 12.dp,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (active) Accent.copy(alpha = 0.28f) else OverlayColors.buttonFill)
            .border(1.dp, if (active) Accent else OverlayColors.buttonBorder, CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(iconSize),
            tint = if (active) Accent else OverlayColors.content
        )
    }
}

/**
 * Formats a millisecond time with formatTime in the secondary overlay color and monospace style.
 */
@Composable
fun TimeLabel(time: Long) {
    Text(formatTime(time), color = OverlayColors.secondary, style = AppTextStyles.mono)
}

/** Flash shown after a double-tap seek; a negative [direction] means backwards. */
@Composable
fun SeekFlash(direction: Int, amount: Long, modifier: Modifier) {
    // The outer 48 dp padding comes before the clip, so it keeps the pill away from the screen
    // edge instead of enlarging it. The fill is translucent white.
    Column(
        modifier = modifier
            .padding(horizontal = 48.dp)
            .clip(CircleShape)
            .background(Color(0x40FFFFFF))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Any negative direction shows rewind. Zero and positive values show fast forward.
        Icon(
            imageVector = if (direction < 0) Icons.Rounded.FastRewind else Icons.Rounded.FastForward,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
        // Integer division truncates to whole seconds, so an amount of 10500 ms reads as 10, in
        // Persian digits.
        Text(
            "${(amount / 1000).toInt().toPersianDigits()} ثانیه",
            color = Color.White,
            style = AppTextStyles.caption
        )
    }
}

/**
 * Hint card, at most 520 dp wide. The whole row is clickable with no ripple (indication is null),
 * so a tap anywhere on it calls onDismiss.
 */
@Composable
fun GesturesHint(modifier: Modifier, onDismiss: () -> Unit) {
    Row(
        modifier = modifier
            .widthIn(max = 520.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(AppTheme.colors.surface.copy(alpha = 0.94f))
            .border(1.dp, AppTheme.colors.outline, RoundedCornerShape(18.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This label has no click handler of its own; the row's clickable handles the tap.
        Text(
            "فهمیدم",
            color = Accent,
            style = AppTextStyles.label
        )
        // The weight gives this column all width left between the label and the animation, so the
        // long hint text wraps here, aligned to the end.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            Text(
                "روی هر کلمه‌ی زیرنویس بزن تا معنی‌اش رو ببینی",
                color = AppTheme.colors.textPrimary,
                textAlign = TextAlign.End,
                style = AppTextStyles.body
            )
            Text(
                "روی چند کلمه بکش برای عبارت · نگه دار برای کل جمله · وسط صفحه به چپ و راست بکش برای جمله‌ی بعد و قبل",
                color = AppTheme.colors.textMuted,
                textAlign = TextAlign.End,
                style = AppTextStyles.caption
            )
        }
        // The animation's size is fixed at 48 dp.
        MoodAnimation(Mood.Happy, 48.dp)
    }
}

/**
 * Filled Accent circle with an OnAccent icon. Unlike RoundIconButton, it has no enabled or active
 * state and always takes clicks.
 */
@Composable
fun AccentIconButton(icon: ImageVector, label: String?, iconSize: Dp, padding: Dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(Accent)
            .clickable(onClickLabel = label, onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(iconSize),
            tint = OnAccent
        )
    }
}

/** Card for brightness, volume or seek feedback while a gesture is active. */
@Composable
fun IndicatorCard(indicator: GestureIndicator, duration: Long, modifier: Modifier) {
    // The card shows a level bar for brightness and volume, or a signed offset with a target time
    // for a seek.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(OverlayColors.chipFill)
            .border(1.dp, OverlayColors.chipBorder, RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (indicator) {
            is BrightnessValue, is VolumeValue -> {
                // One branch matches two types, so no smart cast applies; the type is checked
                // again to read the value.
                val level = if (indicator is BrightnessValue) indicator.value else (indicator as VolumeValue).value
                // LightMode is used for brightness and VolumeUp for volume.
                val icon = if (indicator is BrightnessValue) Icons.Rounded.LightMode else Icons.AutoMirrored.Rounded.VolumeUp
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = OverlayColors.content
                )
                Box(
                    Modifier
                        .width(120.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(OverlayColors.track)
                ) {
                    // The level is used as a fraction of the 120 dp track: 0.5 fills 60 dp.
                    Box(
                        Modifier
                            .fillMaxWidth(level)
                            .fillMaxHeight()
                            .background(Accent)
                    )
                }
            }
            is SeekValue -> {
                // The sign is drawn separately and the magnitude goes through abs: -15000 ms shows
                // as U+2212 followed by formatTime(15000), and 0 shows as "+".
                val delta = indicator.deltaMs
                Text(
                    (if (delta >= 0L) "+" else "\u2212") + formatTime(abs(delta)),
                    color = Accent,
                    style = AppTextStyles.title.copy(fontFamily = AppTheme.digits)
                )
                // The second line reads target over total, using the duration passed in by the
                // caller.
                Text(
                    formatTime(indicator.targetMs) + " / " + formatTime(duration),
                    color = OverlayColors.secondary,
                    style = AppTextStyles.mono
                )
            }
        }
    }
}

/** Full player overlay: gesture feedback, subtitles, status chips and the controls layer. */
@Composable
fun PlayerOverlay(
    model: PlayerViewModel,
    actions: PlayerActions,
    look: SubtitleLook,
    compact: Boolean,
    controlsVisible: Boolean,
    locked: Boolean,
    subtitle: String?,
    secondary: String?,
    selection: Selection?,
    savedWords: Set<String>,
    dictionary: Dictionary,
    rightSwipe: Float,
    leftSwipe: Float,
    indicator: GestureIndicator?,
    seekFlash: Pair<Int, Long>?,
    onPick: (String, Int, Int, Offset) -> Unit,
    onTouch: () -> Unit,
    onSettings: () -> Unit,
    onLock: () -> Unit
) {
    // The context comes from composition and is used only to build HintPrefs.
    val context: Context = LocalContext.current
    // HintPrefs is created once, when this composable enters composition, and is reused after
    // that.
    val hintPrefs = remember { HintPrefs(context) }
    // The stored flag is read only when this composable enters composition. Later changes arrive
    // through this local state, which every dismissal sets to false right away.
    val showHint = remember { mutableStateOf(!hintPrefs.prefs.getBoolean("seenGestureHint", false)) }
    Box(Modifier.fillMaxSize()) {
        // Each swipe arrow appears only while its progress is above zero. The left arrow sits at
        // the start edge and the right arrow at the end edge.
        if (leftSwipe > 0f) {
            SwipeArrow(
                Icons.Rounded.KeyboardDoubleArrowLeft,
                leftSwipe,
                Modifier.align(Alignment.CenterStart).padding(start = 24.dp)
            )
        }
        if (rightSwipe > 0f) {
            SwipeArrow(
                Icons.Rounded.KeyboardDoubleArrowRight,
                rightSwipe,
                Modifier.align(Alignment.CenterEnd).padding(end = 24.dp)
            )
        }
        // The flash sits on the side of the seek: negative direction goes to the start edge,
        // anything else to the end edge.
        if (seekFlash != null) {
            val direction = seekFlash.first
            SeekFlash(
                direction,
                seekFlash.second,
                Modifier.align(if (direction < 0) Alignment.CenterStart else Alignment.CenterEnd)
            )
        }
        // The indicator is centered and gets the player's duration for the seek time line.
        if (indicator != null) {
            IndicatorCard(indicator, model.player.duration, Modifier.align(Alignment.Center))
        }
        // The spinner is hidden while a seek indicator is shown, because both sit at the center.
        // Brightness and volume cards do not hide it.
        if (model.isBuffering.value && indicator !is SeekValue) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(42.dp),
                color = Accent,
                strokeWidth = 3.dp
            )
        }
        // Bottom column for chips and subtitles. Bottom padding is 8 dp in compact mode and 62 dp
        // otherwise. Width is capped at 900 dp.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 20.dp, end = 20.dp, bottom = if (compact) 8.dp else 62.dp)
                .widthIn(max = 900.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The extraction chip shows only while progress is non-null, no primary cues exist yet
            // and the overlay is not compact. The fraction is truncated to a percent: 0.457 shows
            // 45.
            val extracting = model.extractProgress.value
            if (extracting != null && model.primaryCues.value.isEmpty() && !compact) {
                StatusChip("خواندن زیرنویس داخل فیلم… ${(extracting * 100).toInt().toPersianDigits()}٪")
            }
            // The live caption status line is not shown in compact mode.
            if (model.liveCaptionsActive.value && !compact) {
                LiveCaptionStatus(model, onSettings)
            }
            // The secondary subtitle is not shown in compact mode. It uses the same size, font and
            // color as the main line, but gets no word-pick callback.
            if (secondary != null && !compact) {
                SecondarySubtitle(secondary, look.settings.fontSize, look.font.value, null, look.color)
            }
            // The subtitle line shows only when it is not hidden. A non-null but hidden subtitle
            // falls to the else branch, where live caption lines can appear.
            if (subtitle != null && !model.subtitleHidden.value) {
                // Compact mode always uses size 12 and ignores the user's font size.
                val size = if (compact) 12 else look.settings.fontSize
                val font = look.font.value
                val bold = look.bold
                // Any word pick also counts as having learned the gestures.
                val onWord = remember(onPick, hintPrefs, subtitle) {
                    { start: Int, end: Int, anchor: Offset ->
                        hintPrefs.markGestureHintSeen()
                        // The hint is hidden locally so it vanishes in this frame, not only on the
                        // next launch.
                        showHint.value = false
                        // The full subtitle line is passed along with the picked range and anchor.
                        // Because subtitle is a remember key, the callback always carries the
                        // current line.
                        onPick(subtitle, start, end, anchor)
                    }
                }
                // Word picking is turned off in compact mode and while the player is locked.
                InteractiveSubtitle(
                    subtitle,
                    size,
                    font,
                    savedWords,
                    bold,
                    dictionary,
                    onWord,
                    enabled = !compact && !locked,
                    color = look.color
                )
            } else if (selection == null && model.liveCaptionsActive.value) {
                // Live caption lines show only when no main subtitle is on screen and nothing is
                // selected. onPick goes through directly, so picks here do not mark the hint as
                // seen.
                LiveCaptionLines(
                    model.liveCaptioner,
                    if (compact) 12 else look.settings.fontSize,
                    look.font.value,
                    savedWords,
                    look.bold,
                    dictionary,
                    onPick,
                    Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                    !compact && !locked,
                    color = look.color
                )
            }
            // Offer ways to get subtitles only when the file carries no text track.
            if (!compact && controlsVisible && model.hasSubtitles.value && model.subtitleTracks.value.none { it.isText }) {
                // The offers appear only when there is no subtitle line and live captions are off.
                if (subtitle == null && !model.liveCaptionsActive.value) {
                    // Remembering the bound reference keyed on actions keeps the same callback
                    // across recompositions.
                    val pickFile = remember(actions) { actions::pickSubtitleFile }
                    StatusChip("زیرنویسی پیدا نشد · انتخاب فایل زیرنویس", pickFile)
                    // The live caption offer appears only when the model reports support for live
                    // captions.
                    if (model.liveCaptionsSupported) {
                        val startLive = remember(model) {
                            {
                                // Live captions are turned on before settings open.
                                model.enableLiveCaptions()
                                onSettings()
                            }
                        }
                        StatusChip("ساختن زیرنویس زنده از صدای فیلم", startLive)
                    }
                }
            }
        }
        // The hint needs a full overlay, a subtitle on screen, an unlocked player, and no earlier
        // dismissal in this composition.
        if (!compact && showHint.value && subtitle != null && !locked) {
            // Persists the dismissal and hides the hint at once, the same two steps the word-pick
            // callback takes.
            val dismiss = remember(hintPrefs) {
                {
                    hintPrefs.markGestureHintSeen()
                    showHint.value = false
                }
            }
            // The hint sits 84 dp below the top edge.
            GesturesHint(Modifier.align(Alignment.TopCenter).padding(top = 84.dp), dismiss)
        }
        // A non-null value means playback resumed from that position, so the offer to start over
        // is shown.
        val resumeAt = model.resumedFromMs.value
        if (resumeAt != null) {
            if (!compact) {
                // The bound reference is remembered per model so the chip gets a stable callback.
                val startOver = remember(model) { model::startOver }
                // The display cutout inset keeps the chip clear of notches in landscape.
                ResumeChip(
                    resumeAt,
                    startOver,
                    Modifier
                        .align(Alignment.BottomStart)
                        .windowInsetsPadding(WindowInsets.displayCutout)
                        .padding(start = 20.dp, bottom = 120.dp)
                )
                // Keyed on the resume position, so it runs once per new value. It leaves
                // composition in compact mode, which cancels its coroutine, and runs again when
                // the full overlay returns.
                LaunchedEffect(resumeAt) {
                    model.expireResumeOffer()
                }
            }
        }
        // The controls fade in over 150 ms and out over 200 ms.
        AnimatedVisibility(
            visible = controlsVisible,
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(200))
        ) {
            // The cue under the playhead is found at position minus subtitle offset. With position
            // 12000 ms and offset 500 ms, the lookup uses 11500 ms. An index outside the cue list
            // gives null.
            ControlsContent(locked, onLock, actions.screen, model, model.primaryCues.value.let { it.getOrNull(app.subtitles.SubtitleTiming.cueIndexAt(model.positionMs.longValue - model.subtitleOffsetMs.longValue, it)) }, onTouch, onSettings)
        }
    }
}

/**
 * Centered error card: sad animation, message, and an Accent close button that calls onClose.
 */
@Composable
fun ErrorCard(message: String, onClose: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(AppTheme.colors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MoodAnimation(Mood.Sad, 88.dp)
        Text(
            message,
            color = AppTheme.colors.textPrimary,
            textAlign = TextAlign.Center,
            style = AppTextStyles.title
        )
        Text(
            "بستن",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Accent)
                .clickable(onClick = onClose)
                .padding(horizontal = 28.dp, vertical = 10.dp),
            color = OnAccent,
            style = AppTextStyles.button
        )
    }
}

/** Reduced overlay without subtitles and chips. */
@Composable
fun CompactOverlay(
    model: PlayerViewModel,
    actions: PlayerActions,
    controlsVisible: Boolean,
    indicator: GestureIndicator?,
    seekFlash: Pair<Int, Long>?,
    onTouch: () -> Unit,
    onSettings: () -> Unit
) {
    // Keeps only seek flash, gesture indicator, spinner and controls. There are no swipe arrows,
    // subtitles, chips, hint or resume offer, the spinner is smaller, and PlayerControls is used
    // instead of ControlsContent.
    Box(Modifier.fillMaxSize()) {
        if (seekFlash != null) {
            val direction = seekFlash.first
            SeekFlash(
                direction,
                seekFlash.second,
                Modifier.align(if (direction < 0) Alignment.CenterStart else Alignment.CenterEnd)
            )
        }
        if (indicator != null) {
            IndicatorCard(indicator, model.player.duration, Modifier.align(Alignment.Center))
        }
        // As in the full overlay, the spinner yields to a seek indicator.
        if (model.isBuffering.value && indicator !is SeekValue) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(34.dp),
                color = Accent,
                strokeWidth = 3.dp
            )
        }
        AnimatedVisibility(
            visible = controlsVisible,
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(200))
        ) {
            PlayerControls(model, actions.screen, onSettings, onTouch)
        }
    }
}

@Composable
fun ResumeChip(position: Long, onStartOver: () -> Unit, modifier: Modifier) {
    // Pill with a resume label and a start-over action split by a thin divider. Only the
    // start-over text is clickable.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(OverlayColors.chipFill)
            .border(1.dp, OverlayColors.chipBorder, CircleShape),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "ادامه از " + formatTime(position),
            modifier = Modifier.padding(start = 14.dp, top = 7.dp, end = 10.dp, bottom = 7.dp),
            color = OverlayColors.content,
            style = AppTextStyles.caption
        )
        // The 1 dp divider uses the chip border color.
        Box(
            Modifier
                .width(1.dp)
                .height(18.dp)
                .background(OverlayColors.chipBorder)
        )
        Text(
            "از اول",
            modifier = Modifier
                .clickable(onClick = onStartOver)
                .padding(start = 10.dp, top = 7.dp, end = 14.dp, bottom = 7.dp),
            color = Accent,
            style = AppTextStyles.caption
        )
    }
}

/**
 * Horizontal-drag seek bar. While a finger is down it draws the drag position, and it seeks once,
 * when the drag ends.
 */
@Composable
fun SeekBar(model: PlayerViewModel, onTouch: () -> Unit, modifier: Modifier) {
    // Fraction under the finger while dragging; null when idle.
    val dragFraction = remember { mutableStateOf<Float?>(null) }
    // Duration comes from model state, so a new value recomposes the bar.
    val duration = model.duration.longValue
    // The bar is 32 dp tall, taller than its 14 dp drawing, which gives a larger touch area.
    Box(
        modifier = modifier
            .height(32.dp)
            .pointerInput(duration) {
                // pointerInput is keyed on duration, so the detector restarts with the new value;
                // otherwise onDragEnd would seek with the old duration. Touch x over width is
                // clamped to 0–1. With a width of 400 px, x = 100 gives 0.25, and a duration of
                // 200000 seeks to 50000. A cancelled drag clears the fraction without seeking, and
                // each drag event calls onTouch.
                detectHorizontalDragGestures(
                    onDragStart = { start ->
                        onTouch()
                        dragFraction.value = (start.x / size.width).coerceIn(0f, 1f)
                    },
                    onDragEnd = {
                        dragFraction.value?.let { model.seekTo((it * duration).toLong(), true) }
                        dragFraction.value = null
                    },
                    onDragCancel = { dragFraction.value = null },
                    onHorizontalDrag = { change, _ ->
                        onTouch()
                        dragFraction.value = (change.position.x / size.width).coerceIn(0f, 1f)
                    }
                )
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Canvas(
            Modifier
                .fillMaxWidth(1f)
                .height(14.dp)
        ) {
            // The drag fraction wins over playback position. A duration of zero or less gives 0,
            // which avoids dividing by zero.
            val played = dragFraction.value
                ?: if (duration > 0) (model.positionMs.longValue.toFloat() / duration).coerceIn(0f, 1f) else 0f
            // Both lines are drawn along the vertical center of the canvas.
            val y = size.height / 2
            // The full-width track is drawn first so the played part covers it.
            drawLine(
                OverlayColors.track,
                Offset(0f, y),
                Offset(size.width, y),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round
            )
            // Accent line from the start to the played fraction; at 0 only the round cap shows.
            drawLine(
                Accent,
                Offset(0f, y),
                Offset(size.width * played, y),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Pill-shaped text chip, clickable only when onClick is given. Its text direction is right to
 * left.
 */
@Composable
fun StatusChip(text: String, onClick: (() -> Unit)? = null) {
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(OverlayColors.chipFill)
            .border(1.dp, OverlayColors.chipBorder, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = OverlayColors.content,
        style = AppTextStyles.caption.copy(textDirection = TextDirection.Rtl)
    )
}

/** Edge arrow that fades and grows with the swipe [progress]. */
@Composable
fun SwipeArrow(icon: ImageVector, progress: Float, modifier: Modifier) {
    // Scale runs from 0.85 at progress 0 to 1.0 at progress 1 (0.5 gives 0.925), and alpha equals
    // progress, so progress is read as 0–1.
    val scale = 0.15f * progress + 0.85f
    Box(
        modifier = modifier
            .alpha(progress)
            .scale(scale)
            .clip(CircleShape)
            .background(OverlayColors.buttonFill)
            .border(1.dp, OverlayColors.buttonBorder, CircleShape)
            .padding(12.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = OverlayColors.content
        )
    }
}

@Composable
fun InfoBadge(text: String, modifier: Modifier) {
    // Centered badge in theme accent colors, not overlay colors, with right-to-left text.
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(AppTheme.colors.accentContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = AppTheme.colors.accent,
        textAlign = TextAlign.Center,
        style = AppTextStyles.body.copy(textDirection = TextDirection.Rtl)
    )
}
