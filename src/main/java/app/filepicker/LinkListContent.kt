/*
 * Builds the link-entry panel as a Compose object that is first constructed and then invoked from
 * inside a composition. The public constructor takes typed arguments and stores them as Any;
 * invoke() then branches on mode. Mode 0 sets right-to-left direction and draws a new mode 1
 * instance. Mode 1 casts the fields back and stacks a heading, help text, the link field, an error
 * line, up to four recent links and the play and close buttons. The same invalidLink, linkText and
 * onSubmit reach the field, the error line, the recent rows and the play click.
 */
package app.filepicker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.ui.AppTextStyles

/**
 * Lays out the link panel: the pasted-link field, the recent links, and the
 * play / close buttons. Mode 0 shows the mode 1 panel laid out right to left;
 * mode 1 draws the link panel.
 */
class LinkListContent private constructor(
    private val mode: Int,
    private val recentLinks: Any,
    private val invalidLink: MutableState<Boolean>,
    private val keyboard: Any,
    private val onSubmit: Any,
    private val focus: Any,
    private val linkText: Any,
    private val onClose: () -> Unit,
) {
    /** mode must be 0 or 1; any other value draws nothing. */
    constructor(
        recentLinks: List<String>,
        invalidLink: MutableState<Boolean>,
        keyboard: SoftwareKeyboardController,
        onSubmit: (String) -> Unit,
        focus: FocusRequester,
        linkText: MutableState<*>,
        onClose: () -> Unit,
        mode: Int,
    ) : this(mode, recentLinks, invalidLink, keyboard, onSubmit, focus, linkText, onClose)

    /**
     * Being an operator, an instance is drawn by calling it like a function, as
     * LinkListContent(...)(), and that call must happen in a composable scope.
     */
    @Composable
    operator fun invoke() {
        when (mode) {
            0 -> {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    // Goes through the private constructor with the already-stored fields, so the
                    // types the public constructor checked are carried over unchanged into the
                    // mode 1 instance.
                    LinkListContent(1, recentLinks, invalidLink, keyboard, onSubmit, focus, linkText, onClose)()
                }
            }

            1 -> {
                // The fields are typed Any, so these casts restore the types the public
                // constructor required; the List and function casts are unchecked because of
                // erasure, while the other three throw ClassCastException at once on a wrong type.
                @Suppress("UNCHECKED_CAST")
                val recentLinks = recentLinks as List<String>
                val keyboard = keyboard as SoftwareKeyboardController
                @Suppress("UNCHECKED_CAST")
                val onSubmit = onSubmit as (String) -> Unit
                val focus = focus as FocusRequester
                val linkText = linkText as MutableState<*>
                // Clip and border share one 22.dp shape so the fill and outline follow the same
                // corners; padding comes last so it sits inside the border.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(colors.surface)
                        .border(1.dp, colors.outline, RoundedCornerShape(22.dp))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("پخش از لینک", color = colors.textPrimary, style = AppTextStyles.title)
                    Text(
                        "لینک مستقیم فیلم یا سریال را بگذار؛ لینک دانلود هم کار می‌کند. " +
                            "اگر فایل زیرنویس کنار فیلم روی همان سایت باشد، پیدایش می‌کنیم.",
                        color = colors.textSecondary,
                        style = AppTextStyles.body,
                    )
                    // The link itself is always laid out left to right
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // The field gets the same five values as the play button, so both act on
                        // one link text and one invalid flag.
                        LinkFieldContent(invalidLink, keyboard, onSubmit, focus, linkText)()
                    }
                    // Reading invalidLink.value here subscribes the panel to that state, so the
                    // message appears or disappears on the next recomposition whenever the flag
                    // changes.
                    if (invalidLink.value) {
                        Text(
                            "این لینک درست نیست؛ باید با http یا https شروع شود.",
                            color = colors.error,
                            style = AppTextStyles.body,
                        )
                    }
                    // With an empty list the header and all rows are skipped, leaving no gap.
                    if (recentLinks.isNotEmpty()) {
                        Text(
                            "لینک‌های اخیر",
                            modifier = Modifier.padding(top = 4.dp),
                            color = colors.accent,
                            style = AppTextStyles.label,
                        )
                        // Only the first four entries are shown; with six links the entries at
                        // indices 0 to 3 appear, and with fewer than four take returns them all.
                        recentLinks.take(4).forEach { url ->
                            val onRecentClick = remember(onSubmit, url) { { onSubmit(url) } }
                            // A tap hands the stored url straight to onSubmit, bypassing linkText
                            // and invalidLink; the click lambda is remembered per onSubmit and url
                            // pair.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable(onClick = onRecentClick)
                                    .padding(horizontal = 4.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With a null contentDescription accessibility services skip the
                                // icon and read only the URL label.
                                Icon(
                                    Icons.Rounded.History,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = colors.accent,
                                )
                                // Only the URL text is forced left to right; the row itself keeps
                                // the panel's direction, so under mode 0 the icon sits on the
                                // right.
                                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                                    LinkLabelContent(url, 0)()
                                }
                            }
                        }
                    }
                    // The row follows the direction in effect; under mode 0 that is right to left,
                    // so play, declared first, lands at the right edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Keyed on onSubmit only. The same click object is kept while linkText and
                        // invalidLink are passed in unchanged.
                        val onPlay: () -> Unit = remember(onSubmit) {
                            // The result is held as a () -> Unit, so it serves directly as the
                            // click handler and shares linkText and invalidLink with the field and
                            // error line.
                            PlayLinkClick(onSubmit, linkText, invalidLink, 1)
                        }
                        // Clip comes before background and clickable so both the accent fill and
                        // the ripple keep the 14.dp corners; padding last enlarges the tap area.
                        Text(
                            "پخش",
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(colors.accent)
                                .clickable(onClick = onPlay)
                                .padding(horizontal = 28.dp, vertical = 10.dp),
                            color = colors.onAccent,
                            style = AppTextStyles.button,
                        )
                        // Close follows the same clip and padding pattern without a fill, and
                        // onClose already has the () -> Unit shape clickable needs.
                        Text(
                            "بستن",
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .clickable(onClick = onClose)
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            color = colors.textSecondary,
                            style = AppTextStyles.button,
                        )
                    }
                }
            }

            else -> Unit
        }
    }
}
