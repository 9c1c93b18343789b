package com.velnovia.player.player

import analytics.Analytics
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import android.widget.Toast
import app.matroska.DocumentFiles
import app.media.UriReadability
import app.playback.WatchDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.sagas.SagaSync
import com.velnovia.player.account.LoginActivity
import kotlinx.coroutines.launch
import playback.PlayerScreenContent
import app.player.PlayerUriHandler
import app.player.PlayerViewModel
import app.player.PlayerHost

class PlayerActivity : ComponentActivity(), PlayerHost {

    /**
     * viewModels() scopes the model to the activity, so playback state survives recreation on
     * configuration changes.
     */
    override val viewModel: PlayerViewModel by viewModels()

    /**
     * Result launchers are registered as fields, before the activity starts, as the Activity
     * Result API requires. A cancelled pick returns null, which is ignored.
     */
    val subtitlePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            Analytics.capture("player_subtitle_file_imported", emptyMap())
            PlayerUriHandler(this, 0).onActivityResult(uri)
        }
    }

    /** Where the shifted subtitle is saved as SRT (PlayerUriHandler kind 1 writes it). */
    val subtitleSaver = registerForActivityResult(ActivityResultContracts.CreateDocument("application/x-subrip"), PlayerUriHandler(this, 1))

    /**
     * GetContent yields one content URI. The other openMedia arguments stay null, so there is no
     * title, path, time range or referrer.
     */
    val videoPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) viewModel.openMedia(uri, null, null, null, null, null)
    }

    /**
     * Compose state so the UI can react. It is updated only in onPictureInPictureModeChanged.
     */
    val inPipMode = mutableStateOf(false)
    /**
     * Set to true by toggleOrientation, which stops the aspect-ratio watcher from changing
     * orientation. As a plain field it resets to false when the activity is recreated.
     */
    var orientationLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            // On API 28 and above, video may draw into the display cutout along the short edges.
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        // Set only on first creation, so recreation after a rotation does not force landscape
        // again.
        if (savedInstanceState == null) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // Applied once at start, because onConfigurationChanged fires only on later changes.
        updateSystemBars(resources.configuration)

        setContent {
            PlayerScreenContent(
                args = this,
                onOpenSubtitlePicker = ::openSubtitlePicker,
                onToggleOrientation = ::toggleOrientation,
                onOpenLogin = ::openLogin,
            )
        }

        // A restored activity skips handleIntent, so the media is not reopened over the state the
        // view model kept.
        if (savedInstanceState == null) intent?.let(::handleIntent)

        lifecycleScope.launch {
            SagaSync.totalRunCount(this@PlayerActivity)
        }
        // A tall video turns the screen to portrait, unless the user has chosen an orientation.
        lifecycleScope.launch {
            // Example: a 9:16 video gives 0.5625, which switches to portrait, while 16:9 gives
            // about 1.78 and stays landscape.
            snapshotFlow { viewModel.aspectRatio.floatValue }.collect { floatValue ->
                if (!orientationLocked) {
                    // Sensor portrait. Values at or above 0.9 leave orientation as is,
                    // and nothing here switches back.
                    if (floatValue < 0.9f) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the newest one.
        setIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        val data = intent.data
        // An intent with no data has nothing to play, so the activity closes.
        if (data == null) { finish(); return }
        if (data.scheme == "viwaplayer" && data.host == "scene") {
            val sceneKey = data.getQueryParameter("key")
            // t and end are in seconds, so t=12.5 becomes 12500 ms.
            val startMs = parseTimeParam(data, "t")
            val endMs = parseTimeParam(data, "end")
            lifecycleScope.launch {
                // A scene with a cached clip plays that clip. With no key, no match, no sagaId or
                // no cached URL, the key is looked up as a film in the watch history.
                val scene = sceneKey?.let { SagaSync.findBySceneKey(this@PlayerActivity, it) }
                val clipUrl = scene?.let { found ->
                    found.sagaId?.let { sagaId ->
                        SagaSync.cachedClipUrl(this@PlayerActivity, found.sceneId, sagaId)
                    }
                }
                if (clipUrl != null) {
                    viewModel.openMedia(clipUrl.toUri(), null, null, startMs, endMs, "deep_link")
                } else {
                    openScene(sceneKey, startMs, data, endMs)
                }
            }
            // Returning here keeps the scene link from falling through and being opened as a media
            // URI.
            return
        }
        // An explicit "source" extra wins. Otherwise ACTION_VIEW gives "open_with" and every other
        // action gives "library".
        val cameFrom = intent.getStringExtra("source")
            ?: if (intent.action == Intent.ACTION_VIEW) "open_with" else "library"
        viewModel.openMedia(
            uri = data,
            title = intent.getStringExtra("title"),
            filePath = intent.getStringExtra("path"),
            startMs = null,
            endMs = null,
            referrer = cameFrom,
        )
    }

    /** Opens the film that the watch history knows under [fileName] at [startMs]; otherwise
     *  tells that it is not on this phone and closes. */
    suspend fun openScene(fileName: String?, startMs: Long?, sceneLink: Uri, endMs: Long?) {
        val activity = this
        val entry = if (fileName == null) {
            null
        } else {
            // The database lookup and the readability checks run on the IO dispatcher, and the
            // code resumes on the main thread for UI work.
            withContext(Dispatchers.IO) {
                WatchDatabase.getInstance(activity).findByMediaKey(fileName)
            }
        }
        val uri = if (entry == null) {
            null
        } else {
            withContext(Dispatchers.IO) {
                val path = entry.path
                val parsedUri = Uri.parse(entry.uri)
                // The stored URI is tried first, then the stored file path as a file URI. If
                // neither is readable the result is null.
                if (UriReadability.canReadUri(activity, parsedUri)) {
                    parsedUri
                } else if (path != null && File(path).canRead()) {
                    Uri.fromFile(File(path))
                } else {
                    null
                }
            }
        }
        Analytics.capture("player_scene_opened", mapOf("found" to (uri != null)))
        // Both the URI and startMs are needed. A link without a valid t shows the not-found toast
        // even when the film exists. entry is non-null whenever uri is.
        if (uri != null && startMs != null) {
            activity.viewModel.openMedia(uri, entry!!.title, entry.path, startMs, endMs, "viwa_scene")
        } else {
            // The link's own title query is preferred over the title in the watch history.
            val name = sceneLink.getQueryParameter("title") ?: entry?.title
            Toast.makeText(
                activity,
                if (name != null) "فیلم «$name» روی این گوشی پیدا نشد" else "فیلم این صحنه روی این گوشی پیدا نشد",
                Toast.LENGTH_LONG,
            ).show()
            activity.finish()
        }
    }

    fun openLogin() {
        val intent = Intent(this@PlayerActivity, LoginActivity::class.java)
            .putExtra("from", "player")
        startActivity(intent)
    }

    // Reads a non-negative time in seconds from the query and returns it in milliseconds.
    fun parseTimeParam(uri: Uri, key: String): Long? = uri.getQueryParameter(key)?.toDoubleOrNull()?.takeIf { it >= 0 }?.times(1_000)?.toLong()

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        inPipMode.value = isInPip
        if (isInPip) {
            Analytics.capture("player_pip_entered", emptyMap())
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // PictureInPictureParams requires API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Picture-in-picture is entered only while a video is loaded without error and the device reports
        // the feature.
        if (!viewModel.hasLoadedVideo) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // runCatching swallows any exception thrown by enterPictureInPictureMode, so a refusal
        // leaves playback in full screen.
        runCatching {
            val rawRatio = viewModel.aspectRatio.value
            // Kept inside the platform's accepted range of about 1:2.39 to 2.39:1. Example: 0.3 is
            // clamped to 0.42 and becomes Rational(420, 1000).
            val clamped = rawRatio.coerceIn(0.42f, 2.38f)
            val num = (clamped * 1000).toInt()
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(num, 1000)).build(),
            )
        }
    }

    override fun onStop() {
        super.onStop()
        viewModel.player.pause()
        // Pausing before saving makes the saved session hold the position where playback stopped.
        viewModel.saveSession()
        Analytics.flush()
    }

    override fun back() {
        // Going through the dispatcher lets any registered back callbacks run before the default
        // back action.
        onBackPressedDispatcher.onBackPressed()
    }

    fun openSubtitlePicker() {
        Analytics.capture("player_subtitle_picker_opened", emptyMap())
        runCatching {
            subtitlePicker.launch(arrayOf("*/*"))
        }
    }

    override fun toggleOrientation() {
        // Locked before switching, so the aspect-ratio watcher never overrides the user's choice.
        orientationLocked = true
        val isLandscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        // The decision uses the current configuration, not the requested orientation.
        requestedOrientation = if (isLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        Analytics.capture("player_orientation_changed", mapOf("to" to if (isLandscape) "portrait" else "landscape"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This is called only for the configuration changes that the activity handles itself.
        updateSystemBars(newConfig)
    }

    fun updateSystemBars(config: Configuration) {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // False means light icons, suited to the dark player background.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        when (config.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            else -> {
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                // In portrait the status bar stays visible and only the navigation bar is hidden.
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            }
        }
    }
}
