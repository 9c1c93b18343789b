package app.filepicker

import F0.q0_2
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.player.PlayerViewModel as SubtitlePanelState
import app.player.SubtitleSearchPanel
import app.player.SubtitleSettingsPanel
import app.player.SubtitleSettings as SubtitleStyle
import app.player.PlayerHost as SubtitleStyleActions
import app.player.colors as subtitlePanelColors
import app.playback.PlayerPrefs as PlaybackPreferences
import app.ui.AppTextStyles
import k0.p_2

/**
 * The subtitle panel with its header: the third body that was merged into LinkListContent (its mode 2).
 * Moved here unchanged; the settings sheet (ControlsSheet) composes it.
 */
class SubtitleSheetContent private constructor(
    private val mode: Int,
    private val items: Any,
    private val expanded: MutableState<Boolean>,
    private val listState: Any,
    private val callbacks: Any,
    private val lazyState: Any,
    private val dialogState: Any,
    private val onClose: () -> Unit,
) {
    /**
     * Mode 2 packs its arguments into the shared fields by position: the modifier goes in items,
     * the style in listState, the style actions in callbacks, the preferences in lazyState and the
     * panel state in dialogState. The else branch of invoke casts them back in that same layout.
     */
    constructor(
        modifier: Modifier,
        expanded: MutableState<Boolean>,
        onClose: () -> Unit,
        panelState: SubtitlePanelState,
        style: SubtitleStyle,
        styleActions: SubtitleStyleActions,
        preferences: PlaybackPreferences,
    ) : this(2, modifier, expanded, style, styleActions, preferences, panelState, onClose)

    @Composable
    operator fun invoke() {
        when (mode) {
            else -> {
                // Mode 2 reads the fields back in the layout set by the first secondary
                // constructor. Here expanded means the search view is open.
                val modifier = items as Modifier
                val panelState = dialogState as SubtitlePanelState
                val style = listState as SubtitleStyle
                val styleActions = callbacks as SubtitleStyleActions
                val preferences = lazyState as PlaybackPreferences
                val colors = subtitlePanelColors
                // A dedicated interaction source with a null indication lets the panel take clicks
                // without drawing a ripple across its whole area.
                val interactionSource = remember { MutableInteractionSource() }
                // Swallows clicks so they don't reach what lies under the panel
                val consumeClick = remember { {} }
                // The swallowing clickable is appended after the caller's modifier, so it covers
                // the caller's size and padding.
                Column(
                    modifier = modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = consumeClick,
                    ),
                ) {
                    // The start inset shrinks from 18dp to 6dp when the 36dp back button is shown.
                    // Without the button, the title lines up with the 18dp start padding of the
                    // content below.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = if (expanded.value) 6.dp else 18.dp,
                                top = 12.dp,
                                end = 10.dp,
                                bottom = 4.dp,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (expanded.value) {
                            // Going back only clears expanded. The shared state switches the title
                            // and the body back to settings on the next composition.
                            val onBack = remember(expanded) { { expanded.value = false } }
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .clickable(onClick = onBack),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Rounded.ArrowBack,
                                    contentDescription = "برگشت",
                                    modifier = Modifier.size(20.dp),
                                    tint = colors.textSecondary,
                                )
                            }
                        }
                        Text(
                            if (expanded.value) "جستجوی زیرنویس" else "تنظیمات پخش",
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                            style = AppTextStyles.title,
                        )
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .clickable(onClick = onClose),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = "بستن",
                                modifier = Modifier.size(20.dp),
                                tint = colors.textSecondary,
                            )
                        }
                    }
                    // verticalScroll comes before padding, so the 22dp bottom padding sits inside
                    // the scrolled content and scrolls with it.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The same expanded flag drives the header and this body. Settings open
                        // search by setting it true, and the back button sets it false.
                        if (expanded.value) {
                            SubtitleSearchPanel(panelState, style, onClose)
                        } else {
                            val onOpenSearch = remember(expanded) { { expanded.value = true } }
                            SubtitleSettingsPanel(panelState, style, styleActions, preferences, onOpenSearch)
                        }
                    }
                }
            }
        }
    }
}
