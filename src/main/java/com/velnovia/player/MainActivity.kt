/*
 * Hosts the home screen, whose whole UI state is one MainUiState in a Compose mutable state that
 * every handler replaces with a copy through updateState. Each onResume recomputes the permission
 * flags in refreshPermissions, which then loads the library lists on lifecycleScope; the first
 * resume in the process also starts the update check. Library videos, history entries and shared
 * links all end in a PlayerActivity intent with title, path and source extras. The recent links,
 * the asked-all-files flag and the dismissed update version are kept in the PlayerPrefs
 * SharedPreferences.
 */
package com.velnovia.player

import account.login.AuthManager

import analytics.Analytics

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.velnovia.player.account.LoginActivity
import com.velnovia.player.player.PlayerActivity

import home.MainContent

import app.player.media.MainActivityResultHandler
import app.player.media.VideoLibraryLoader
import app.playback.UpdateChecker

import app.media.MediaUris
import app.media.Video
import app.media.VideoFolder

import providers.PrefsProvider

import screen.MainActions
import screen.MainUiState

import app.playback.PlayerPrefs
import app.playback.AppConfig
import app.playback.WatchEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity(), MainActions {

    @JvmField
    val prefsLazy: Lazy<Any?> = lazy(PrefsProvider(1, this))

    @JvmField
    val stateHolder = mutableStateOf(MainUiState(false, true, emptyList(), emptyList(), false, emptyList(), null))

    /** Whether the play-from-link panel is open. */
    @JvmField
    val linkPanel = mutableStateOf(false)

    /**
     * registerForActivityResult must run before the activity reaches STARTED, which field
     * initializers satisfy; the picker launcher below relies on the same rule.
     */
    @JvmField
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MainActivityResultHandler(this, 0)::onActivityResult)

    @JvmField
    val videoPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), MainActivityResultHandler(this, 1)::onActivityResult)

    /**
     * The first call builds the object through prefsLazy, and later calls get that same instance.
     */
    fun playerPrefs(): PlayerPrefs {
        return prefsLazy.value as PlayerPrefs
    }

    fun currentState(): MainUiState {
        return stateHolder.value
    }

    /**
     * Only ACTION_SEND intents whose EXTRA_TEXT parses as an http link reach playLink; any other
     * send shows a short toast and stops there.
     */
    fun handleSharedIntent(intent: Intent?) {
        if (intent == null || intent.action != Intent.ACTION_SEND) {
            return
        }
        val uri = MediaUris.parseHttpUri(intent.getStringExtra(Intent.EXTRA_TEXT))
        if (uri == null) {
            Toast.makeText(
                this,
                "\u0644\u06cc\u0646\u06a9\u06cc \u0628\u0631\u0627\u06cc \u067e\u062e\u0634 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        playLink(uri, "shared_link")
    }

    override fun openFile() {
        // launch can throw ActivityNotFoundException when no document picker exists, so the
        // failure becomes a toast instead of a crash.
        runCatching { videoPickerLauncher.launch(arrayOf("video/*")) }.onFailure {
            Toast.makeText(
                this,
                "\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0627\u06cc\u0644 \u0628\u0627\u0632 \u0646\u0634\u062f",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    override fun openVideo(video: Video, folder: VideoFolder) {
        // Only the last extension is dropped, so "clip.final.mp4" becomes "clip.final", and a name
        // with no dot is kept whole.
        val title = video.name.substringBeforeLast('.')
        val intent = Intent(this, PlayerActivity::class.java)
            .setData(video.uri)
            .putExtra("title", title)
            .putExtra("path", video.path)
            .putExtra("source", "library")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /** A continue-watching card: the same player start as a library video, from the history's row. */
    override fun openEntry(entry: WatchEntry) {
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .setData(Uri.parse(entry.uri))
                .putExtra("title", entry.title)
                .putExtra("path", entry.path)
                .putExtra("source", "library")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    fun playLink(uri: Uri, source: String) {
        val prefs = playerPrefs()
        val link = uri.toString()
        // Put the link first in the recent list, without duplicates, keeping at most 8.
        val updated = listOf(link) + prefs.getRecentLinks().filter { it != link }
        val editor = prefs.prefs.edit()
        // Prepending happens before the cut, so with 8 stored links, playing a new one drops the
        // oldest. For example, [a, b, c] followed by playing b is stored as [b, a, c].
        editor.putString("recentLinks", updated.take(8).joinToString("\n"))
        editor.apply()
        // apply() updates the in-memory SharedPreferences at once, so reading the list back here
        // already sees the new order.
        updateState(currentState().copy(recentLinks = playerPrefs().getRecentLinks()))

        // The String? casts pick the putExtra(String, String) overload, since a bare null would be
        // ambiguous; a link carries no title or path.
        val intent = Intent(this, PlayerActivity::class.java)
            .setData(uri)
            .putExtra("title", null as String?)
            .putExtra("path", null as String?)
            .putExtra("source", source)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    fun refreshPermissions() {
        val sdk = Build.VERSION.SDK_INT
        // Counts as granted when the main read permission is held, or on API 34+ when only partial
        // photo and video access was granted.
        val granted = ContextCompat.checkSelfPermission(
            this,
            if (sdk >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED ||
            (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
                PackageManager.PERMISSION_GRANTED)
        val state = currentState()
        // On Android 11+ the all-files access prompt is offered until it has been asked once.
        val askAllFiles = if (sdk >= Build.VERSION_CODES.R) {
            sdk >= Build.VERSION_CODES.R &&
                !Environment.isExternalStorageManager() &&
                !playerPrefs().prefs.getBoolean("askedAllFiles", false)
        } else {
            false
        }
        updateState(state.copy(hasPermission = granted, askAllFiles = askAllFiles))
        // The lists are reloaded on every refresh, with the new grant flag passed along.
        lifecycleScope.launch { loadLists(granted) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Analytics and the shared intent run only on a fresh start, so recreating the activity,
        // as on rotation, does not report or play the link twice.
        if (savedInstanceState == null) {
            val signedIn: Boolean = AuthManager.session.value != null
            // getPackageInfo throws when the package is absent, which getOrDefault turns into
            // false.
            val viwaInstalled = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo("com.velnovia.app", PackageManager.PackageInfoFlags.of(0))
                } else {
                    packageManager.getPackageInfo("com.velnovia.app", 0)
                }
                true
            }.getOrDefault(false)
            Analytics.capture(
                "player_app_opened",
                mapOf("signed_in" to signedIn, "viwa_installed" to viwaInstalled),
            )
            handleSharedIntent(intent)
        }
        val content = app.filepicker.LinkPanelHost(MainContent(this, 0), this)
        setContent { content(currentComposer, 0) }
    }

    /**
     * Shares sent to an activity that is already running arrive here, not in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSharedIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshPermissions()
        val update = pendingUpdate
        // pendingUpdate outlives this instance, so a later MainActivity shows the update found
        // earlier without checking again. The 0 default means no version has been dismissed.
        if (update != null && update.versionCode != playerPrefs().prefs.getInt("dismissedUpdate", 0)) {
            updateState(currentState().copy(update = update))
        }
        if (!startupChecked) {
            startupChecked = true
            lifecycleScope.launch { checkForUpdate() }
        }
    }

    /**
     * Queued analytics events are flushed each time the screen leaves view.
     */
    override fun onStop() {
        super.onStop()
        Analytics.flush()
    }

    fun updateState(state: MainUiState) {
        stateHolder.value = state
    }

    /** Reads the video library and the watch history into the home state. */
    suspend fun loadLists(granted: Boolean) {
        // The pair returned by the loader supplies the two lists copied into the state.
        val (folders, history) = withContext(Dispatchers.IO) { VideoLibraryLoader(granted, this@MainActivity).load() }
        // The state is read after the IO work returns, so changes made during loading are kept.
        updateState(currentState().copy(loading = false, folders = folders, history = history, recentLinks = playerPrefs().getRecentLinks()))
    }

    /** Looks for a newer release and shows it unless the user dismissed that version. */
    suspend fun checkForUpdate() {
        // A null result means no update, and the state is left alone.
        val info = UpdateChecker.check()
        if (info != null) {
            pendingUpdate = info
            if (info.versionCode != playerPrefs().prefs.getInt("dismissedUpdate", 0)) {
                updateState(currentState().copy(update = info))
                Analytics.capture("player_update_shown", mapOf("version" to info.version))
            }
        }
    }

    override fun requestPermission() {
        val sdk = Build.VERSION.SDK_INT
        // API 34+ also asks for partial media access, API 33 asks only for video, and older
        // versions ask for external storage.
        val permissions = when {
            sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            sdk >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        permissionLauncher.launch(permissions)
    }

    override fun openLink() {
        linkPanel.value = true
    }

    override fun selectChoice(choice: String) {
        // The first entry of OPEN_CHOICES opens the file picker, and any other choice opens the
        // link panel.
        if (choice == MainUiState.OPEN_CHOICES[0]) openFile() else openLink()
    }

    override fun allowAllFiles() {
        // The flag is stored before leaving for Settings, so the all-files prompt is not offered
        // again whatever the user picks there.
        playerPrefs().prefs.edit().putBoolean("askedAllFiles", true).apply()
        runCatching {
            startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")),
            )
        }
        // This refresh runs at once, and onResume refreshes again when the user comes back from
        // Settings.
        refreshPermissions()
    }

    override fun dismissAllFiles() {
        playerPrefs().prefs.edit().putBoolean("askedAllFiles", true).apply()
        refreshPermissions()
    }

    override fun downloadUpdate() {
        val update = currentState().update ?: return
        // A missing browser or a bad URL is swallowed, and nothing is shown.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url))) }
    }

    override fun dismissUpdate() {
        val update = currentState().update ?: return
        // Only this versionCode is hidden, so a release with a different code is shown again.
        playerPrefs().prefs.edit().putInt("dismissedUpdate", update.versionCode).apply()
        updateState(currentState().copy(update = null))
    }

    override fun signIn() {
        startActivity(Intent(this, LoginActivity::class.java).putExtra("from", "library"))
    }

    override fun signOut() {
        AuthManager.signOut("library")
    }

    override fun syncAccount() {
        AuthManager.refresh()
    }

    companion object {
        // Process-wide, so the startup check runs only once.
        @JvmField
        var startupChecked = false

        /**
         * Holds the last update found in this process so onResume can show it again without a new
         * check.
         */
        @JvmField
        var pendingUpdate: AppConfig? = null
    }
}
