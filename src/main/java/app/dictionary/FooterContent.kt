/*
 * Renders the footer by matching the lookup's ContentState: lexical and sentence states get their
 * own views, NotEnglish gets a text bound to kdoc, and failure or paywall states get a sector
 * whose tap calls a LookupViewModel action.
 */
package app.dictionary

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The footer below the handle — match on the state, never on a flag.
 */
@Composable
fun ColumnScope.FooterContent(
    state: ContentState,
    actions: LookupViewModel,
    kdoc: () -> Unit,
) {
    // States not listed fall to the empty else branch and show no footer.
    when (state) {
        is Lexical -> {
            LexicalStatus(actions, state.ui)
        }
        is SentenceState -> {
            SentenceResultCard(actions, state.ui)
        }
        is NotEnglish -> {
            Text("بستن", kdoc)
        }
        is Failed -> {
            FailureSector("تلاش دوباره", RetryIcon, onClick = actions::retry)
        }
        is Paywall -> {
            FailureSector("دیدن اشتراک ویژه", PaywallIcon, onClick = actions::paywall)
            if (!state.signedIn) {
                Text("اشتراک دارم؛ ورود به لکسا", actions::login)
            }
        }
        else -> {}
    }
}
