/*
 * Supplies MainActivity's home content. MainContent exposes the HomeScreen call as a plain
 * two-argument function over a composer and its change flags. HomeScreen reads the activity's
 * current state and the signed-in session on each composition. User actions go back to the
 * activity's methods, while the account dialog's open flag stays local to the screen.
 */
package home

import account.login.AuthManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import app.account.AccountDialog
import app.filepicker.AllFilesPermissionSection
import app.filepicker.MainHeader
import app.filepicker.NoFileOpenedMessage
import app.filepicker.PermissionRequest
import app.filepicker.VideoLibrary
import app.filepicker.UpdateCard
import app.filepicker.colors
import com.velnovia.player.MainActivity

/** MainActivity's content as a compiled composable lambda; kind 0 is the home screen. */
class MainContent(private val activity: MainActivity, private val kind: Int) : (Composer, Int) -> Unit {

    private val content: @Composable () -> Unit = { HomeScreen(activity) }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) = (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The home screen: the permission request until videos may be read, then the update and
 * all-files prompts above the library, or the empty message when the library has no videos.
 */
@Composable
fun HomeScreen(activity: MainActivity) {
    val state = activity.currentState()
    // Collected as state, so signing in or out recomposes the screen.
    val user = AuthManager.session.collectAsState()
    val showAccount = remember { mutableStateOf(false) }
    val account = user.value
    // The dialog needs both the flag and a signed-in account; each of its actions clears the flag
    // after running.
    if (showAccount.value && account != null) {
        AccountDialog(
            account,
            onSignOut = { activity.signOut(); showAccount.value = false },
            onSync = { activity.syncAccount(); showAccount.value = false },
            onDismiss = { showAccount.value = false },
        )
    }
    // The whole screen is laid out right-to-left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
            state.update?.let { UpdateCard(it, activity) }
            if (state.hasPermission && state.askAllFiles) AllFilesPermissionSection(activity)
            when {
                // While videos are still loading, an empty folder list goes to VideoLibrary: with
                // hasPermission true, loading true and no folders, the else branch runs.
                !state.hasPermission || (!state.loading && state.folders.isEmpty()) -> {
                    MainHeader(
                        title = null,
                        onBack = null,
                        onSearch = null,
                        onAccount = { if (user.value != null) showAccount.value = true else activity.signIn() },
                        onOpenFile = activity::openFile,
                        onPlayLink = activity::openLink,
                    )
                    if (state.hasPermission) NoFileOpenedMessage(activity) else PermissionRequest(activity)
                }
                else -> VideoLibrary(state, activity)
            }
        }
    }
}
