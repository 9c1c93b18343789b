/*
 * Draws the link panel over the home screen: a dimmed full-screen box that holds LinkListContent,
 * which gets the recent links, the shared states and the play and close actions. PlayLinkClick
 * checks the typed text with MediaUris.parseHttpUri. A valid link goes to the play action as a
 * string, which closes the panel and calls the activity's playLink. An invalid link turns the
 * field's border to the error color until the text changes.
 */
package app.filepicker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.media.MediaUris
import app.ui.AppTextStyles
import com.velnovia.player.MainActivity

/** The play button of the link panel: plays the typed text's http(s) link, or raises [invalidLink]. */
class PlayLinkClick(
    private val onSubmit: (String) -> Unit,
    private val linkText: MutableState<*>,
    private val invalidLink: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    /**
     * invalidLink is set on every press, so a valid link also clears an earlier error mark before
     * playing.
     */
    override fun invoke() {
        val uri = MediaUris.parseHttpUri(linkText.value as String?)
        invalidLink.value = uri == null
        if (uri != null) onSubmit(uri.toString())
    }
}

/** The typed-link field; the keyboard's Go key plays like the play button. */
class LinkFieldContent(
    private val invalidLink: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val onSubmit: (String) -> Unit,
    private val focus: FocusRequester,
    private val linkText: MutableState<*>,
) {
    @Composable
    operator fun invoke() {
        // The constructor takes MutableState<*>; this cast holds because LinkPanel passes a String
        // state.
        @Suppress("UNCHECKED_CAST")
        val text = linkText as MutableState<String>
        // Any edit clears the error mark at once, so the error border shows only for the text that
        // failed.
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it; invalidLink.value = false },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surfaceVariant)
                .border(1.dp, if (invalidLink.value) colors.error else colors.outline, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = AppTextStyles.body.copy(color = colors.textPrimary),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = {
                keyboard?.hide()
                PlayLinkClick(onSubmit, linkText, invalidLink, 0)()
            }),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/** One recent link, on one line. */
class LinkLabelContent(private val url: String, private val kind: Int) {
    @Composable
    operator fun invoke() {
        Text(url, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = AppTextStyles.body)
    }
}

/** The home screen with the link panel over it while [MainActivity.linkPanel] is set. */
class LinkPanelHost(private val home: (Composer, Int) -> Unit, private val activity: MainActivity) : (Composer, Int) -> Unit {

    /**
     * Draws home first and the panel on top. Reading linkPanel.value inside the composable makes
     * this content recompose when that state changes.
     */
    private val content: @Composable () -> Unit = {
        home(currentComposer, 0)
        if (activity.linkPanel.value) LinkPanel(activity)
    }

    /**
     * Runs the composable lambda with the composer and change flags this host received.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) = (content as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
fun LinkPanel(activity: MainActivity) {
    // These states survive recomposition. They start fresh each time the panel opens, because the
    // panel leaves composition when linkPanel is false.
    val invalidLink = remember { mutableStateOf(false) }
    val linkText = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on the activity, so the same close and play lambdas are reused until the activity
    // changes.
    val close = remember(activity) { { activity.linkPanel.value = false } }
    val play = remember(activity) {
        { link: String ->
            activity.linkPanel.value = false
            // The panel flag is cleared first, so the panel is already set to hide when playback
            // is requested.
            activity.playLink(android.net.Uri.parse(link), "link")
        }
    }
    // Color(0x99000000) is black at alpha 0x99, about 60% opacity, which dims the home screen
    // behind the centered panel.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).padding(20.dp), contentAlignment = Alignment.Center) {
        LinkListContent(
            activity.currentState().recentLinks,
            invalidLink,
            LocalSoftwareKeyboardController.current!!,
            play,
            focus,
            linkText,
            close,
            0,
        )()
    }
}
