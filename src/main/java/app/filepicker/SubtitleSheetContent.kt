/*
 * Draws the frame of the player's settings sheet as a composable function object: a header row
 * with an optional back button, a title and a close button, over a scrolling body that shows
 * either the subtitle settings or the subtitle search. The caller owns the searchOpen state, and
 * this frame only reads and flips it. The constructor keeps its inputs as Any, and invoke casts
 * them back before use. The outer column swallows taps so they never fall through to what lies
 * beneath the sheet.
 */
package app.filepicker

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.player.PlayerViewModel
import app.player.SubtitleSearchPanel
import app.player.SubtitleSettingsPanel
import app.player.SubtitleSettings
import app.player.PlayerHost
import app.playback.PlayerPrefs
import app.ui.AppTextStyles

/**
 * The settings sheet's frame: its title, a back button while the subtitle search is open, and
 * close, around the settings or the search; the settings sheet (ControlsSheet) composes it.
 */
class SubtitleSheetContent private constructor(
    private val mode: Int,
    private val modifier: Any,
    private val searchOpen: MutableState<Boolean>,
    private val style: Any,
    private val styleActions: Any,
    private val preferences: Any,
    private val panelState: Any,
    private val onClose: () -> Unit,
) {
    /** mode is always 2. */
    constructor(
        modifier: Modifier,
        searchOpen: MutableState<Boolean>,
        onClose: () -> Unit,
        panelState: PlayerViewModel,
        style: SubtitleSettings,
        styleActions: PlayerHost,
        preferences: PlayerPrefs,
    ) : this(2, modifier, searchOpen, style, styleActions, preferences, panelState, onClose)

    /**
     * Callers invoke an instance like a composable function. The object remembers nothing itself,
     * so each recomposition reads searchOpen afresh.
     */
    @Composable
    operator fun invoke() {
        // The only branch is else, so every mode value takes this body, including the 2 the public
        // constructor passes.
        when (mode) {
            else -> {
                // The public constructor stores these as Modifier, PlayerViewModel,
                // SubtitleSettings, PlayerHost and PlayerPrefs, so these casts match. A value of
                // another type would throw ClassCastException here. The local names shadow the
                // fields for the rest of the body.
                val modifier = modifier as Modifier
                val panelState = panelState as PlayerViewModel
                val style = style as SubtitleSettings
                val styleActions = styleActions as PlayerHost
                val preferences = preferences as PlayerPrefs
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
                                start = if (searchOpen.value) 6.dp else 18.dp,
                                top = 12.dp,
                                end = 10.dp,
                                bottom = 4.dp,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The back button is composed only while search is open, and the title
                        // then starts 6dp in, next to it.
                        if (searchOpen.value) {
                            // Going back only clears searchOpen. The shared state switches the title
                            // and the body back to settings on the next composition.
                            val onBack = remember(searchOpen) { { searchOpen.value = false } }
                            // Clipping to a circle before clickable keeps the press ripple inside
                            // the 36dp circle instead of a square.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .clickable(onClick = onBack),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A 20dp icon centred in the 36dp box leaves (36 - 20) / 2 = 8dp
                                // of tappable margin on each side.
                                Icon(
                                    Icons.Rounded.ArrowBack,
                                    contentDescription = "برگشت",
                                    modifier = Modifier.size(20.dp),
                                    tint = colors.textSecondary,
                                )
                            }
                        }
                        // weight(1f) gives the title all the width the buttons leave, which pushes
                        // the close button to the end of the row.
                        Text(
                            if (searchOpen.value) "جستجوی زیرنویس" else "تنظیمات پخش",
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                            style = AppTextStyles.title,
                        )
                        // Close calls onClose directly and leaves searchOpen as it is, so what the
                        // sheet shows when next composed depends on the caller's state.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .clickable(onClick = onClose),
                            contentAlignment = Alignment.Center,
                        ) {
                            // As with the back icon, contentDescription is what accessibility
                            // services read for this button.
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
                        // The same searchOpen flag drives the header and this body. Settings open
                        // search by setting it true, and the back button sets it false.
                        if (searchOpen.value) {
                            // The search panel is given neither searchOpen nor a back action, only
                            // onClose. Returning to settings goes through the header's back
                            // button.
                            SubtitleSearchPanel(panelState, style, onClose)
                        } else {
                            // Keyed on searchOpen, the lambda is rebuilt only when the caller
                            // passes a different state object.
                            val onOpenSearch = remember(searchOpen) { { searchOpen.value = true } }
                            // Settings get onOpenSearch as their route into the search view.
                            SubtitleSettingsPanel(panelState, style, styleActions, preferences, onOpenSearch)
                        }
                    }
                }
            }
        }
    }
}
