/*
 * Wraps two unrelated pieces of composable content behind one invokable object. The constructor
 * used fixes the tag. invoke() then either composes PlayerScreen with the stored view model,
 * engine kind and hint flag, or builds a sign-out prompt with a title, an explanatory line and two
 * tappable labels. Fields that the chosen variant does not need stay null.
 */
package app.player

import account.login.AccountDialogs
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import screen.PlayerScreen
import theme.AppTypography

class ExitDialogContent private constructor(
    // 0 = composes PlayerScreen again, 1 = sign-out confirmation content
    private val tag: Int,
    private val viewModel: PlayerViewModel?,
    private val engineKind: CaptionEngineKind?,
    private val withHint: Boolean,
    private val onDismiss: (() -> Unit)?,
    private val onConfirm: (() -> Unit)?,
) {
    /**
     * Player variant: tag 0 with both callbacks null, so invoke() relies on viewModel and
     * engineKind being set here.
     */
    constructor(viewModel: PlayerViewModel, engineKind: CaptionEngineKind, withHint: Boolean) :
        this(0, viewModel, engineKind, withHint, null, null)

    // The first action leaves the account, the second keeps the user signed in.
    constructor(withHint: Boolean, onConfirm: (() -> Unit), onDismiss: (() -> Unit)) :
        this(1, null, null, withHint, onDismiss, onConfirm)

    @Composable
    operator fun invoke() {
        if (tag == 0) {
            // The non-null assertions hold because only the tag-0 constructor produces tag 0, and
            // it takes both values as non-null parameters.
            PlayerScreen(viewModel!!, engineKind!!, withHint)
        } else {
            // The prompt takes every color from the AccountDialogs palette, so it matches the
            // other account dialogs.
            val colors = AccountDialogs.colors
            val contentColor = colors.text
            val subtitleColor = colors.textSecondary
            val accentColor = colors.accent
            Text(
                text = "از حساب نمونه خارج می\u200cشوی؟",
                color = contentColor,
                style = AppTypography.title,
            )
            val baseHint =
                "فیلم\u200cها و ادامه\u200cی تماشا سر جایشان می\u200cمانند و هر وقت خواستی دوباره وارد می\u200cشوی."
            // With withHint, the extra sentence is appended to the base text after a space;
            // without it, the base text is shown alone.
            val content =
                if (withHint) baseHint + " تا دوباره وارد نشوی، معنی و ترجمه سقف روزانه دارد."
                else baseHint
            Text(
                text = content,
                color = subtitleColor,
                style = AppTypography.body,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The confirm label is drawn as a filled accent pill. Clipping before background
                // gives the fill its rounded shape, and padding after clickable makes the whole
                // padded area tappable.
                Text(
                    text = "خروج",
                    color = colors.onAccent,
                    style = AppTypography.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(accentColor)
                        .clickable { onConfirm?.invoke() }
                        .padding(horizontal = 28.dp, vertical = 10.dp),
                )
                // The dismiss label has no background and narrower horizontal padding, so it reads
                // as the secondary action.
                Text(
                    text = "بمان",
                    color = subtitleColor,
                    style = AppTypography.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { onDismiss?.invoke() }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}
