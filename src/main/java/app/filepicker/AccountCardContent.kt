/*
 * Renders an account summary from a Session: an avatar circle beside the name and optional email,
 * a plan badge, a caption, a row with an open button and a close button, and a thin divider. The
 * top-level elements are emitted without a wrapping layout, so the caller's container decides how
 * they stack. The two click lambdas go straight to the buttons, while cardState is only written,
 * set to false by the callback handed to AccountCardEffect.
 */
package app.filepicker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import account.login.AccountCardEffect
import account.login.Session
import account.login.accountColors
import app.icons.accountIcon
import app.ui.AppTextStyles

@Composable
fun AccountCardContent(
    account: Session,
    onLoginClick: () -> Unit,
    onCloseClick: () -> Unit,
    cardState: MutableState<Boolean>,
) {
    // A null name and a blank one such as "  " both end up as the fixed fallback text; only a name
    // with visible characters is shown.
    val name = account.name?.ifBlank { null } ?: "حساب نمونه"
    val email = account.email
    val isPremium = account.isPremium

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping to CircleShape before background keeps the fill round, and the border takes the
        // same shape so it traces that edge.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(accountColors.accentSoft)
                .border(1.dp, accountColors.accentBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = accountIcon(),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = accountColors.accent,
            )
        }
        // weight(1f) gives the text column only the width left after the 48dp avatar and the 12dp
        // gap, so a long name or email is cut with an ellipsis on one line instead of widening the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                style = AppTextStyles.title,
                color = accountColors.titleText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no email the column holds only the name, which CenterVertically then centres
            // against the avatar.
            if (email != null) {
                Text(
                    text = email,
                    style = AppTextStyles.body,
                    color = accountColors.mutedText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    // isPremium selects the text, text color, fill and border together, so the two badge styles
    // never mix; padding comes last so the fill and border surround the padded area.
    Text(
        text = if (isPremium) "اشتراک ویژه فعال است" else "حساب رایگان",
        style = AppTextStyles.badge,
        color = if (isPremium) accountColors.accent else accountColors.mutedText,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isPremium) accountColors.accentSoft else accountColors.freeBadge)
            .border(1.dp, if (isPremium) accountColors.accentBorder else accountColors.outline, CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
    Text(
        text = "کلمه\u200cهایی که اینجا ذخیره می\u200cکنی به جعبه\u200cی لایتنر همین حساب در نمونه می\u200cروند.",
        style = AppTextStyles.caption,
        color = accountColors.mutedText,
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before clickable so the press indication is cut to the rounded corners, and
        // padding after clickable puts the padded area inside the touch target.
        Text(
            text = "باز کردن نمونه",
            style = AppTextStyles.button,
            color = accountColors.onAccent,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(accountColors.accent)
                .clickable(onClick = onLoginClick)
                .padding(horizontal = 22.dp, vertical = 10.dp),
        )
        Text(
            text = "بستن",
            style = AppTextStyles.button,
            color = accountColors.mutedText,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable(onClick = onCloseClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
    // divider line
    Box(Modifier.fillMaxWidth().height(1.dp).background(accountColors.outline))

    // remember with no keys keeps the first lambda across recompositions, so it writes to the
    // cardState from the first composition even if a different state is passed later.
    AccountCardEffect(remember { { cardState.value = false } })
}
