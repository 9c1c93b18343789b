/*
 * Builds the subtitle search page shown in the player's settings sheet. SubtitleScreen reads its
 * state from the player model's subtitleSearch view model and from the auth session, and asks the
 * view model to load whenever either changes. It then draws the query field, the filter chips, and
 * one of three things: a spinner, a status message with an optional retry, or sign-in and
 * subscription prompts. Below that it lists one SubtitleRow per result. A row's click starts a
 * download through the view model and passes it the dismiss callback; the rows stay disabled while
 * any download is running.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale
import account.login.AuthManager
import com.velnovia.player.player.PlayerActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import app.dictionary.FoundSubtitle
import app.dictionary.DictionaryText.toPersianDigits
import app.theme.AppTheme
import app.ui.AppTextStyles

/**
 * This is a top-level property, so it is evaluated once when the file's class initializes, and
 * every composable below reads this same value.
 */
val colors = AppTheme.colors

/** The settings sheet's subtitle search page: [SubtitleScreen] with the player's navigator; a downloaded subtitle closes the sheet. */
@Composable
fun SubtitleSearchPanel(model: PlayerViewModel, settings: SubtitleSettings, onDismiss: () -> Unit) {
    // The panel must be hosted in PlayerActivity, because any other context makes this cast throw.
    val activity = LocalContext.current as PlayerActivity
    // remember keyed on the activity keeps one navigator across recompositions and builds a new
    // one only for a new activity instance.
    SubtitleScreen(model, remember(activity) { SubtitleNavigator(activity) }, onDismiss)
}

/** The search query; the keyboard's search key closes the keyboard and searches. */
@Composable
fun SubtitleQueryField(vm: SubtitleSearchViewModel, focusManager: FocusManager) {
    // The field's text is read from queryFlow.value, and every edit is written straight back to
    // it, so the view model owns the query.
    OutlinedTextField(
        vm.queryFlow.value,
        { vm.queryFlow.value = it },
        Modifier.fillMaxWidth(),
        textStyle = AppTextStyles.body,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            focusManager.clearFocus()
            vm.search()
        }),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary),
    )
}

/**
 * Renders the whole search page from the view model's flows and the auth session; onShown is not
 * called here but is handed to each download request.
 */
@Composable
fun SubtitleScreen(model: PlayerViewModel, navigator: SubtitleNavigator, onShown: () -> Unit) {
    val vm = model.subtitleSearch
    val session by AuthManager.session.collectAsState()
    val focusManager = LocalFocusManager.current
    val media = model.currentMedia()
    // Keyed on the media key and the session, so load runs on first composition and again after a
    // media switch, sign-in or sign-out, and the previous run is cancelled. media may be null and
    // is passed on as is.
    LaunchedEffect(media?.key, session) {
        vm.load(media)
    }
    // Forces left-to-right layout so the query field does not mirror in a right-to-left layout.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        SubtitleQueryField(vm, focusManager)
    }
    val c = colors
    Row(
        Modifier.fillMaxWidth().padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each SubtitleFilter entry becomes a chip, in declaration order. The entry equal to
        // filterFlow.value is filled with the accent colour and the rest are outlined.
        SubtitleFilter.entries.forEach { e ->
            val sel = vm.filterFlow.value == e
            Text(
                e.label,
                color = if (sel) c.onAccent else c.textPrimary,
                style = AppTextStyles.label,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (sel) c.accent else c.surface)
                    .border(1.dp, if (sel) c.accent else c.outline, CircleShape)
                    .clickable(onClick = { vm.selectFilter(e) })
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }
    }
    // While loading, the spinner takes the place of the status or paywall block, and the results
    // are hidden as well.
    if (vm.loadingFlow.value) {
        Row(
            Modifier.padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp)
            Text("در حال جستجو…", color = c.textSecondary, style = AppTextStyles.body)
        }
    } else {
        val status = vm.status
        // Status messages show only for a premium session whose status is neither SignedOut nor
        // NotPremium. A null session makes isPremium null, not true, so it falls to the else
        // branch; a non-premium session with status Empty also goes there and sees the NotPremium
        // prompt.
        if (status != SearchStatus.SignedOut && vm.status != SearchStatus.NotPremium && session?.isPremium == true) {
            // A null status means there is nothing to report, so nothing is drawn above the
            // results.
            if (vm.status != null) {
                val shown = vm.status!!
                Text(
                    shown.label,
                    color = if (shown == SearchStatus.Empty) c.textSecondary else c.error,
                    style = AppTextStyles.caption,
                    modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp)
                )
                // A retry link appears only for Offline or Failed. It re-runs search with the
                // current query, and its lambda is remembered per view model.
                if (shown == SearchStatus.Offline || shown == SearchStatus.Failed) {
                    Text(
                        "دوباره", color = c.accent, style = AppTextStyles.link,
                        modifier = Modifier.clip(CircleShape).clickable(
                            onClick = remember(vm) { { vm.search() } }
                        ).padding(vertical = 6.dp)
                    )
                }
            }
        } else {
            // Without a session the user is asked to sign in, otherwise to subscribe
            val signedOut = session == null
            Text(
                (if (!signedOut) SearchStatus.NotPremium else SearchStatus.SignedOut).label,
                color = c.textSecondary,
                style = AppTextStyles.caption,
                modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp)
            )
            Spacer(Modifier.size(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The subscription button appears for both the signed-out and the non-premium
                // case.
                Text(
                    "دیدن اشتراک ویژه", color = c.onAccent, style = AppTextStyles.button,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp))
                        .background(c.accent)
                        .clickable(onClick = navigator::openPaywall)
                        .padding(horizontal = 18.dp, vertical = 9.dp)
                )
                // The sign-in link is added only when there is no session, since a signed-in user
                // only needs to subscribe.
                if (signedOut) {
                    Text(
                        "ورود", color = c.accent, style = AppTextStyles.link,
                        modifier = Modifier.clip(CircleShape)
                            .clickable(onClick = navigator::openLogin)
                            .padding(8.dp)
                    )
                }
            }
        }
    }
    // A row is marked as downloading only when downloadingId is non-null and equals its fileId.
    // Rows are enabled only while no download runs at all, so only one download can be started at
    // a time from this list.
    if (!vm.loadingFlow.value) {
        vm.resultsFlow.value.forEach { item ->
            val downloadingId = vm.downloadingIdFlow.value
            SubtitleRow(
                item,
                downloadingId != null && downloadingId == item.fileId,
                vm.downloadedIdsFlow.value.contains(item.fileId),
                vm.downloadingIdFlow.value == null,
                { vm.download(item, onShown) }
            )
        }
    }
    // The attribution line depends only on the result list being non-empty, not on the loading
    // flag.
    if (vm.resultsFlow.value.isNotEmpty()) {
        Text(
            "زیرنویس\u200cها از سایت OpenSubtitles می\u200cآیند.",
            color = c.textMuted,
            style = AppTextStyles.caption,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * Draws one search result as the release name over a metadata line, with a trailing slot showing
 * the download state; hash-matched results get the accent container background.
 */
@Composable
fun SubtitleRow(
    item: FoundSubtitle,
    downloading: Boolean,
    saved: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val c = colors
    // The metadata parts are added in a fixed order: language, hash-match tag, download count,
    // hearing-impaired tag. They are joined with " · " below. The codes "en" and "fa" are matched
    // case-insensitively and replaced with localized names, and any other code is shown as given.
    val parts = buildList(10) {
        add(when (item.language.lowercase()) {
            "en" -> "انگلیسی"
            "fa" -> "فارسی"
            else -> item.language
        })
        if (item.hashMatch) {
            add("مخصوص همین فایل")
        }
        // A count of zero or less leaves this part out.
        if (item.downloads > 0) {
            // The count is first grouped with US commas, so 12345 becomes "12,345".
            // toPersianDigits is then applied, and each comma is swapped for the ٬ separator
            // before the label is appended.
            add(toPersianDigits(String.format(Locale.US, "%,d", item.downloads)).replace(',', '٬') + " دانلود")
        }
        if (item.hearingImpaired) {
            add("برای ناشنوایان")
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (item.hashMatch) c.accentContainer else c.surface)
            // Only clickable while nothing is downloading and the subtitle is not added yet
            .clickable(enabled = enabled && !saved, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all width left after the trailing slot, so long text wraps
        // instead of pushing the slot out.
        Column(
            Modifier.weight(1f, true),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Release names are forced left-to-right so they do not mirror in a right-to-left
            // layout.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(item.release, color = c.textPrimary)
            }
            // The joined metadata line is capped at two lines.
            Text(
                parts.joinToString(" · "),
                color = if (item.hashMatch) c.accent else c.textMuted,
                maxLines = 2,
                style = AppTextStyles.caption
            )
        }
        // The slot is at least 28dp, so the row keeps its height as it moves between spinner, check icon
        // and label, and widens for the whole label. Downloading takes precedence over saved.
        Box(Modifier.defaultMinSize(28.dp, 28.dp), contentAlignment = Alignment.Center) {
            // While a download runs, the spinner replaces both the check icon and the download
            // label.
            if (downloading) {
                CircularProgressIndicator(Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp)
            } else if (saved) {
                Icon(Icons.Rounded.Check, "اضافه شد", Modifier.size(20.dp), tint = c.accent)
            } else {
                Text("دریافت", color = c.accent, softWrap = false, maxLines = 1, style = AppTextStyles.label)
            }
        }
    }
}
