/*
 * Compose screens for a right-to-left video library: permission prompts, the empty state, the
 * folder list, a folder's video list, search, and the update card. VideoLibrary owns the local UI
 * state: the open folder, the search query and two dialog flags. It chooses between the search
 * view and the header-plus-list view. Data arrives through MainUiState, and every user action
 * leaves through a MainActions callback. Watch history is indexed by URI string so video rows can
 * show progress. Thumbnails go through CachedImage, which starts from ThumbnailCache and loads on
 * the IO dispatcher.
 */
package app.filepicker

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import account.login.AuthManager
import app.account.AccountDialog
import app.dictionary.Mood
import app.dictionary.MoodAnimation
import app.common.toPersianDigits
import app.playback.AppConfig
import app.playback.WatchEntry
import app.media.Video
import app.media.ThumbnailCache
import app.media.VideoFolder
import app.media.isHttpScheme
import app.media.loadThumbnail
import app.player.formatTime
import app.theme.AppTheme
import app.theme.AppTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import screen.MainActions
import screen.MainUiState

/**
 * Read once when the file's top-level properties are initialized, so every composable below uses
 * this same reference instead of reading AppTheme.colors on each composition.
 */
val colors = AppTheme.colors

/**
 * A card that asks for all-files access. It keeps no state of its own: both links only forward to
 * actions, so the caller decides whether the card is shown again.
 */
@Composable
fun AllFilesPermissionSection(actions: MainActions) {
    // Modifier order matters here: the first padding is an outer margin, the background and border
    // are drawn inside the rounded clip, and the last 14dp padding insets the content from the
    // border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Subtitles,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = colors.accent,
        )

        // weight(1f) gives the text column whatever width the 28dp icon leaves, so the long
        // explanation wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "زیرنویس‌های کنار فیلم خودکار پیدا بشن؟",
                color = colors.textPrimary,
                style = AppTypography.titleMedium,
            )
            Text(
                text = "اندروید برای خواندن فایل‌های srt کنار فیلم، اجازه‌ی «دسترسی به همه‌ی فایل‌ها» می‌خواد. بدون اون هم می‌تونی زیرنویس رو دستی انتخاب کنی.",
                color = colors.textSecondary,
                style = AppTypography.bodyMedium,
            )
            // In each link, clickable comes before padding, so the 4dp vertical padding is part of
            // the touch area.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    text = "اجازه دادن",
                    modifier = Modifier
                        .clickable(onClick = actions::allowAllFiles)
                        .padding(vertical = 4.dp),
                    color = colors.accent,
                    style = AppTypography.labelMedium,
                )
                Text(
                    text = "نه، دستی",
                    modifier = Modifier
                        .clickable(onClick = actions::dismissAllFiles)
                        .padding(vertical = 4.dp),
                    color = colors.textMuted,
                    style = AppTypography.labelMedium,
                )
            }
        }
    }
}

/**
 * The empty state when no videos were found; its only action is actions.openFile.
 */
@Composable
fun NoFileOpenedMessage(actions: MainActions) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MoodAnimation(Mood.Empty, 96.dp)
        Text(
            text = "هنوز فیلمی روی گوشی پیدا نکردم",
            color = colors.textPrimary,
            style = AppTypography.titleMedium,
        )

        ActionButton(
            text = "باز کردن فایل",
            onClick = actions::openFile,
        )
    }
}

/**
 * One row per folder. clickable is placed before padding, so the whole padded row responds to
 * taps.
 */
@Composable
fun FolderCard(
    folder: VideoFolder,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Folder,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colors.accent,
            )
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = folder.name,
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.titleMedium,
            )

            // listOfNotNull drops a null hint, so no dangling separator is left. For example, 12
            // videos and no hint show only the count, in Persian digits; with a hint the line
            // reads count · hint.
            Text(
                text = listOfNotNull(
                    "${folder.videos.size.toPersianDigits()} ویدیو",
                    folder.hint,
                ).joinToString("  ·  "),
                color = colors.textMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.bodyMedium,
            )
        }
    }
}

/**
 * Clip comes before background and clickable, so both the fill and the ripple stay inside the
 * rounded corners. Padding comes last, so the padded area is clickable too.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 11.dp),
        color = colors.onAccent,
        style = AppTypography.labelLarge,
    )
}

/**
 * The library screen. It either shows search results or a header above a scrolling list, and that
 * list holds either one folder's videos or the continue-watching row plus all folders. Back
 * presses first close search, then the open folder.
 */
@Composable
fun VideoLibrary(state: MainUiState, actions: MainActions) {
    // Plain remember, unlike searchQuery below, so the open folder is lost when the activity is
    // recreated while the query is restored. Only its id is used later.
    val openFolder = remember { mutableStateOf<VideoFolder?>(null) }
    val showChoices = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }
    val user = AuthManager.session.collectAsState()
    // null means search is closed; an empty string means search is open with nothing typed yet.
    // rememberSaveable keeps it across recreation.
    val searchQuery = rememberSaveable { mutableStateOf<String?>(null) }

    // The flag is set by the header's open-file button, and the dialog lists state.choices.
    if (showChoices.value) {
        // Choosing an item hands it to the actions and closes the dialog in the same step.
        SelectionDialog(
            items = state.choices,
            onSelect = { choice ->
                actions.selectChoice(choice)
                showChoices.value = false
            },
            onDismiss = { showChoices.value = false },
        )
    }

    // The dialog needs both the flag and a live session. If the session becomes null, the dialog
    // stops drawing even though showAccount is still true.
    val account = user.value
    if (showAccount.value && account != null) {
        AccountDialog(
            account,
            onSignOut = {
                actions.signOut()
                showAccount.value = false
            },
            onSync = {
                actions.syncAccount()
                showAccount.value = false
            },
            onDismiss = { showAccount.value = false },
        )
    }

    // The open folder is looked up again in the current list so it follows reloads
    val folder = openFolder.value?.let { selected ->
        state.folders.firstOrNull { it.id == selected.id }
    }

    // The handler is enabled only while something is open, so otherwise system back goes through.
    // Search can be opened from inside a folder. In that case the first back clears the query and
    // shows the folder again, and the second back returns to the folder list.
    BackHandler(enabled = folder != null || searchQuery.value != null) {
        if (searchQuery.value != null) {
            searchQuery.value = null
        } else {
            openFolder.value = null
        }
    }

    // History keyed by the entry's uri string, rebuilt only when state.history changes. Lookups
    // use video.uri.toString(), so both sides must use the same string form. For duplicate URIs,
    // associateBy keeps the last entry.
    val historyByUri = remember(state.history) {
        state.history.associateBy { it.uri }
    }

    // Forces right-to-left for the whole library. Titles and the progress bar switch back to
    // left-to-right locally.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        val query = searchQuery.value
        Column(modifier = Modifier.fillMaxSize()) {
            // A non-null query replaces the header and the lists entirely with the search bar and
            // its results.
            if (query != null) {
                SearchBar(
                    query = query,
                    onQueryChange = { searchQuery.value = it },
                    onClose = { searchQuery.value = null },
                )
                // A search hit is opened together with the folder it was found in, not the
                // currently open folder.
                SearchResultList(state.folders, query, historyByUri) { video, videoFolder ->
                    actions.openVideo(video, videoFolder)
                }
            } else {
                // A null title makes the header show its logo and brand text. A null onBack hides
                // the back button. onSearch sets the query to an empty string, which opens search
                // with an empty field.
                MainHeader(
                    title = folder?.name,
                    onBack = if (folder != null) {
                        { openFolder.value = null }
                    } else {
                        null
                    },
                    onSearch = { searchQuery.value = "" },
                    onAccount = {
                        if (user.value != null) showAccount.value = true else actions.signIn()
                    },
                    onOpenFile = { showChoices.value = true },
                    onPlayLink = actions::openLink,
                )
                // Inside a folder the list holds only that folder's videos. At top level it holds
                // an optional horizontal row of history followed by one card per folder.
                LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    if (folder != null) {
                        // The history lookup yields null for videos never played, and ItemCard
                        // then draws no progress bar.
                        items(folder.videos) { video ->
                            ItemCard(video, historyByUri[video.uri.toString()]) { actions.openVideo(video, folder) }
                        }
                    } else {
                        // Continue watching: the history's unfinished videos, in a row above the folders.
                        if (state.history.isNotEmpty()) item {
                            // A horizontal LazyRow inside a vertical list item scrolls on the
                            // other axis, so the two lists do not compete for the same gesture.
                            // Entries are WatchEntry values rather than Video and folder pairs, so
                            // they open through openEntry.
                            LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                items(state.history) { entry -> VideoItem(entry) { actions.openEntry(entry) } }
                            }
                        }
                        // Only the tapped folder is stored; on the next composition it is resolved
                        // by id against state.folders.
                        items(state.folders) { entry ->
                            FolderCard(entry) { openFolder.value = entry }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen prompt shown before video access is granted. requestPermission is the main action,
 * and openFile is the fallback. spacedBy with CenterVertically centres the whole group on the
 * screen's height.
 */
@Composable
fun PermissionRequest(actions: MainActions) {
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MoodAnimation(Mood.Permission, 120.dp)
        Text(
            text = "فیلم‌های گوشی‌ات رو نشونم بده",
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
            style = AppTypography.titleLarge,
        )
        Text(
            text = "برای دیدن فیلم‌ها و سریال‌های روی گوشی، ویوا پلیر اجازه‌ی دیدن ویدیوها رو لازم داره. چیزی جایی فرستاده نمی‌شه.",
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTypography.bodyLarge,
        )
        ActionButton(
            text = "اجازه دادن",
            onClick = actions::requestPermission,
        )
        Text(
            text = "یا یک فایل رو مستقیم باز کن",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = actions::openFile)
                .padding(8.dp),
            color = colors.accent,
            style = AppTypography.labelMedium,
        )
    }
}

/**
 * Two stacked boxes: a 3dp track and an accent fill sized by fillMaxWidth(fraction). There is no
 * clamping here; callers pass progress values straight in.
 */
@Composable
fun WatchProgressBar(fraction: Float) {
    // The bar is forced left-to-right so progress fills from the left edge even inside the
    // right-to-left screen. The fraction is the watched share of the track, for example 0.25
    // fills a quarter.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(colors.outlineVariant),
        ) {
            // The fill takes its height from the 3dp track through fillMaxHeight. On a 196dp card,
            // a fraction of 0.5 gives 98dp of fill.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(colors.accent),
            )
        }
    }
}

/**
 * A continue-watching card. The fixed 196dp width lets several cards sit side by side in the
 * horizontal row.
 */
@Composable
fun VideoItem(
    entry: WatchEntry,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(196.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
    ) {
        // For http entries the loader returns null, so the card shows the Link icon unless
        // ThumbnailCache already holds a bitmap under the media key. For local entries a thumbnail
        // is loaded from the URI.
        val isRemote = Uri.parse(entry.uri).isHttpScheme()
        // The thumbnail cache is keyed by the entry's media key.
        CachedImage(
            key = entry.mediaKey,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            fallback = if (isRemote) Icons.Rounded.Link else Icons.Rounded.Movie,
            loader = { context ->
                if (isRemote) null else loadThumbnail(context, Uri.parse(entry.uri))
            },
        )
        // Drawn for every entry, whatever its progress, unlike ItemCard, which hides the bar at
        // 0.01 or below.
        WatchProgressBar(entry.progress)
        // Left-to-right so a Latin file name keeps its reading order and is cut with an ellipsis
        // at its right end.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(
                text = entry.title,
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp),
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.labelLarge,
            )
        }

        // Remaining time is duration minus position in milliseconds. For example, 5,400,000 minus
        // 1,800,000 gives 3,600,000, which goes to formatTime, and the result is turned into
        // Persian digits.
        Text(
            text = "مانده: ${formatTime(entry.durationMs - entry.positionMs).toPersianDigits()}",
            modifier = Modifier.padding(horizontal = 2.dp),
            color = colors.textMuted,
            style = AppTypography.bodyMedium,
        )
    }
}

/**
 * A controlled field: the caller owns query and updates it through onQueryChange, so the text
 * shown always equals the caller's state.
 */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so the effect runs once when the bar enters composition and moves focus to
    // the field, not again on every keystroke.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Clipping to CircleShape at 44dp height gives a pill shape. Inside the right-to-left screen,
    // start is the right edge, so the 14dp padding sits beside the search icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .height(44.dp)
            .clip(CircleShape)
            .background(colors.surfaceVariant)
            .border(1.dp, colors.outline, CircleShape)
            .padding(start = 14.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.accent,
        )

        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder and the field share one Box, both aligned CenterStart. The
            // placeholder is drawn only while the query is empty, with the field on top of it.
            if (query.isEmpty()) {
                Text(
                    text = "جستجوی فیلم‌ها و پوشه‌ها",
                    color = colors.textMuted,
                    maxLines = 1,
                    style = AppTypography.bodyLarge,
                )
            }
            // The IME search action only hides the keyboard, because results already update live
            // as the query changes.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                textStyle = AppTypography.bodyLarge.copy(color = colors.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }

        // onClose sets the query back to null in VideoLibrary, which removes this bar and the
        // results together.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable(onClickLabel = "بستن جستجو", onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "بستن جستجو",
                modifier = Modifier.size(20.dp),
                tint = colors.textSecondary,
            )
        }
    }
}

/**
 * Centered secondary text with wide vertical padding, used as a section heading or note.
 */
@Composable
fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 36.dp),
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
        style = AppTypography.bodyLarge,
    )
}

/**
 * Matches every video against the query terms, ranks matches whose title alone contains all terms
 * first, and lists them with their folder names and watch progress.
 */
@Composable
fun SearchResultList(
    folders: List<VideoFolder>,
    query: String,
    progressMap: Map<String, WatchEntry>,
    onOpen: (Video, VideoFolder) -> Unit,
) {
    // Keyed on folders and query, so typing reruns the search but unrelated recompositions reuse
    // the last result.
    val results = remember(folders, query) {
        // Flattened into video and folder pairs so each hit keeps its folder. A video listed in
        // two folders yields two pairs.
        val entries = folders.flatMap { folder -> folder.videos.map { video -> video to folder } }
        val titleOrder = compareBy<Pair<Video, VideoFolder>> { it.first.name }
        // The query, titles and folder names all pass through the same normalizeSearchText, so
        // they compare on equal terms. Blank pieces from repeated spaces are dropped. A blank
        // query yields no terms and therefore no results, not every video.
        val terms = normalizeSearchText(query).split(' ').filter { !it.isBlank() }
        val matches = if (terms.isEmpty()) {
            emptyList()
        } else {
            // Caches each folder name's normalized form, so it is computed once per name rather
            // than once per video.
            val folderNames = HashMap<String, String>()
            val scored = ArrayList<Pair<Pair<Video, VideoFolder>, Boolean>>()
            for (entry in entries) {
                val title = normalizeSearchText(entry.first.name)
                val folderName = folderNames.getOrPut(entry.second.name) {
                    normalizeSearchText(entry.second.name)
                }
                // Every term must appear as a substring of the title or the folder name. Terms
                // contain no space, so none can match across the joining space. For example, terms
                // "ring" and "2" against title "the ring 2" match with the title flag true. Terms
                // "movies" and "ring" match through a folder named "movies" with the flag false.
                val haystack = "$title $folderName"
                if (terms.all { haystack.contains(it) }) {
                    // Hits where every term is in the title itself rank first
                    scored.add(entry to terms.all { title.contains(it) })
                }
            }
            // Descending on the boolean puts title-only matches first. Ties are ordered by the
            // raw, unnormalized video name using plain String ordering.
            scored.sortedWith(
                compareByDescending<Pair<Pair<Video, VideoFolder>, Boolean>> { it.second }
                    .thenBy(titleOrder) { it.first },
            )
        }
        // The ranking flag is dropped here; each SearchHit keeps only the video and its folder.
        matches.map { (entry, _) -> SearchHit(entry.first, entry.second) }
    }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        // Search rows pass the folder name so ItemCard shows it under the title. Progress uses the
        // same URI-string lookup as the folder view.
        items(results) { hit ->
            ItemCard(hit.video, progressMap[hit.video.uri.toString()], hit.folder.name) {
                onOpen(hit.video, hit.folder)
            }
        }
    }
}

/**
 * Left-aligned heading text with extra top padding, used to label a group of items.
 */
@Composable
fun HintText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 8.dp),
        color = colors.textPrimary,
        style = AppTypography.titleMedium,
    )
}

/**
 * Shows a thumbnail for key. It starts with whatever ThumbnailCache holds, then shows the loader's
 * bitmap if it returns one. With no bitmap from either, the fallback icon is drawn.
 */
@Composable
fun CachedImage(
    key: String,
    modifier: Modifier,
    fallback: ImageVector = Icons.Rounded.Movie,
    loader: (Context) -> Bitmap?,
) {
    val context = LocalContext.current
    // Read on every recomposition, but only used as produceState's starting value.
    val cached = ThumbnailCache.get(key)
    // Starts from the cached thumbnail and replaces it once the loader delivers one
    val thumbnail by produceState(initialValue = cached, key) {
        // The loader runs on Dispatchers.IO, so decoding happens off the main thread. A null
        // result leaves the starting value in place.
        val loaded = withContext(Dispatchers.IO) { loader(context) }
        if (loaded != null) value = loaded
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = thumbnail
        // A bitmap is cropped to fill the rounded box. Otherwise the 26dp fallback icon is centred
        // on the surfaceVariant background.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = fallback,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = colors.textMuted,
            )
        }
    }
}

/**
 * The header row: an optional back button, a title or the logo with brand text, icon buttons, and
 * an account chip. It collects AuthManager.session itself to style the chip, separately from
 * VideoLibrary's own collection.
 */
@Composable
fun MainHeader(
    title: String?,
    onBack: (() -> Unit)?,
    onSearch: (() -> Unit)?,
    onAccount: () -> Unit,
    onOpenFile: () -> Unit,
    onPlayLink: () -> Unit,
) {
    val user by AuthManager.session.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back button, an 8dp spacer keeps the title's leading inset.
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "برگشت",
                    tint = colors.textPrimary,
                )
            }
        } else {
            Spacer(modifier = Modifier.width(8.dp))
        }

        // The title takes the remaining width with weight(1f), which pushes the buttons to the far
        // end.
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.titleLarge,
            )
        } else {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = 2131034290),
                    contentDescription = null,
                    modifier = Modifier.height(26.dp),
                )
                Text(
                    text = "Viwa Player",
                    color = colors.textPrimary,
                    maxLines = 1,
                    style = AppTypography.titleLarge.copy(
                        fontWeight = FontWeight.Bold,
                        fontFamily = AppTheme.brandFont,
                    ),
                )
            }
        }

        // Shown only when onSearch is non-null; VideoLibrary always passes one.
        if (onSearch != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colors.surfaceVariant)
                    .clickable(onClickLabel = "جستجوی فیلم‌ها", onClick = onSearch),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = "جستجوی فیلم‌ها",
                    modifier = Modifier.size(20.dp),
                    tint = colors.textPrimary,
                )
            }
        }

        // The open-file and link buttons are always shown, at top level and inside a folder.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.surfaceVariant)
                .clickable(onClickLabel = "باز کردن فایل", onClick = onOpenFile),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.FileOpen,
                contentDescription = "باز کردن فایل",
                modifier = Modifier.size(20.dp),
                tint = colors.textPrimary,
            )
        }

        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.surfaceVariant)
                .clickable(onClickLabel = "پخش از لینک", onClick = onPlayLink),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Link,
                contentDescription = "پخش از لینک",
                modifier = Modifier.size(20.dp),
                tint = colors.textPrimary,
            )
        }

        // A local copy of the delegated property, which cannot be smart cast, so account is known
        // non-null in the branches below.
        val account = user
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(if (account != null) colors.accentContainer else colors.surfaceVariant)
                .border(1.dp, if (account != null) colors.outline else colors.outlineVariant, CircleShape)
                .clickable(onClick = onAccount)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Rounded.Person,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (account != null) colors.accent else colors.textSecondary,
            )
            // substringBefore returns the whole name when it has no space, so "A B" shows "A" and
            // "A" shows "A". A null name falls back to a default label, and a signed-out user gets
            // the sign-in label.
            val label = if (account != null) {
                account.name?.substringBefore(' ') ?: "حساب من"
            } else {
                "ورود"
            }
            Text(
                text = label,
                color = if (account != null) colors.accent else colors.textPrimary,
                maxLines = 1,
                style = AppTypography.labelSmall,
            )
        }
    }
}

/**
 * Announces a new version with its number in Persian digits and at most three note lines. take(3)
 * simply returns all notes when there are fewer.
 */
@Composable
fun UpdateCard(info: AppConfig, actions: MainActions) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MoodAnimation(Mood.Update, 52.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "نسخه‌ی تازه‌ی ویوا پلیر (${info.version.toPersianDigits()})",
                color = colors.textPrimary,
                style = AppTypography.titleMedium,
            )
            info.notes.take(3).forEach { line ->
                Text(text = "• $line", color = colors.textSecondary, style = AppTypography.bodyMedium)
            }
            // Both choices are only forwarded to actions; the card does not hide itself.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    text = "دانلود",
                    modifier = Modifier
                        .clickable(onClick = actions::downloadUpdate)
                        .padding(vertical = 4.dp),
                    color = colors.accent,
                    style = AppTypography.labelMedium,
                )
                Text(
                    text = "بعداً",
                    modifier = Modifier
                        .clickable(onClick = actions::dismissUpdate)
                        .padding(vertical = 4.dp),
                    color = colors.textMuted,
                    style = AppTypography.labelMedium,
                )
            }
        }
    }
}

/**
 * A video row: a 128dp thumbnail column with an optional progress bar, and the name with an
 * optional folder name beside it.
 */
@Composable
fun ItemCard(
    item: Video,
    progress: WatchEntry?,
    folderName: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail is cached under the video's id, whereas continue-watching cards use the
        // entry's media key.
        Column(modifier = Modifier.width(128.dp)) {
            CachedImage(
                key = item.id.toString(),
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                loader = { context -> loadThumbnail(context, item.uri) },
            )

            // The bar appears only with history and progress above 0.01. At 0.005 it is hidden; at
            // 0.3 it fills about 38dp of the 128dp column.
            if (progress != null && progress.progress > 0.01f) {
                WatchProgressBar(progress.progress)
            }
        }

        // Left-to-right so Latin names keep their reading order and ellipsis side inside the
        // right-to-left screen.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = item.name,
                    color = colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTypography.titleMedium,
                )
                // Only search results pass a folder name; folder views leave it null.
                if (folderName != null) {
                    Text(
                        text = folderName,
                        color = colors.textMuted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTypography.bodyMedium,
                    )
                }
            }
        }
    }
}
