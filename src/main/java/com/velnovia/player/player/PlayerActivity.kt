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
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.sagas.SagaSync
import com.velnovia.player.account.LoginActivity
import kotlinx.coroutines.launch
import playback.PlayerScreenContent
import app.player.PlayerViewModel
import app.player.ScreenArgs

class PlayerActivity : ComponentActivity(), ScreenArgs {

    override val viewModel: PlayerViewModel by viewModels()

    val subtitlePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            Analytics.capture("player_subtitle_file_imported", emptyMap())
            viewModel.loadExternalSubtitle(uri)
        }
    }

    val videoPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) viewModel.loadMedia(uri = uri)
    }

    val inPipMode = mutableStateOf(false)
    var orientationLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            // Lets video draw into the display cutout area. The attribute exists from API 28.
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        // Landscape is forced only on first creation, so a recreated activity keeps whatever
        // orientation it now has.
        if (savedInstanceState == null) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        updateSystemBars(resources.configuration)

        setContent {
            PlayerScreenContent(
                args = this,
                onOpenSubtitlePicker = ::openSubtitlePicker,
                onToggleOrientation = ::toggleOrientation,
                sagaSignIn = ::openLogin,
            )
        }

        // The intent is handled only on first creation. After recreation the view model from
        // viewModels() still holds the loaded media, so it is not reloaded.
        if (savedInstanceState == null) intent?.let(::handleIntent)

        lifecycleScope.launch {
            SagaSync.totalRunCount(this@PlayerActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest link, so later reads see the new one.
        setIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        val data = intent.data
        // Without a data URI there is nothing to play, so the screen closes.
        if (data == null) { finish(); return }
        if (data.scheme == "viwaplayer" && data.host == "scene") {
            val sceneKey = data.getQueryParameter("key")
            val startMs = parseTimeParam(data, "t")
            val endMs = parseTimeParam(data, "end")
            lifecycleScope.launch {
                // A scene with a cached clip plays that clip. With no key, no match, no sagaId or
                // no cached URL, the deep link URI itself is passed to loadMedia.
                val scene = sceneKey?.let { SagaSync.findBySceneKey(this@PlayerActivity, it) }
                val clipUrl = scene?.let { found ->
                    found.sagaId?.let { sagaId ->
                        SagaSync.cachedClipUrl(this@PlayerActivity, found.sceneId, sagaId)
                    }
                }
                viewModel.loadMedia(
                    uri = clipUrl?.toUri() ?: data,
                    startPositionMs = startMs,
                    endPositionMs = endMs,
                    source = "deep_link",
                )
            }
            return
        }
        // An explicit "source" extra wins. Otherwise ACTION_VIEW counts as "open_with" and
        // anything else as "library".
        val cameFrom = intent.getStringExtra("source")
            ?: if (intent.action == Intent.ACTION_VIEW) "open_with" else "library"
        viewModel.loadMedia(
            uri = data,
            title = intent.getStringExtra("title"),
            filePath = intent.getStringExtra("path"),
            startPositionMs = null,
            endPositionMs = null,
            source = cameFrom,
        )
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
        // PictureInPictureParams and this entry point need API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Picture-in-picture is entered only while isLoadingState is true and the device reports
        // the feature.
        if (!viewModel.isLoadingState) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        runCatching {
            val rawRatio = viewModel.aspectRatio.value
            // Android rejects picture-in-picture ratios outside about 1:2.39 to 2.39:1, so the
            // ratio is clamped first. For example, 16:9 (1.777) becomes Rational(1777, 1000).
            // runCatching drops any failure to enter the mode.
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
        viewModel.startSyncLoop()
        Analytics.flush()
    }

    fun openSubtitlePicker() {
        Analytics.capture("player_subtitle_picker_opened", emptyMap())
        runCatching {
            // runCatching absorbs a launch failure, such as no app handling OpenDocument.
            subtitlePicker.launch(arrayOf("*/*"))
        }
    }

    fun toggleOrientation() {
        orientationLocked = true
        val isLandscape = resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        requestedOrientation = if (isLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        Analytics.capture("player_orientation_changed", mapOf("to" to if (isLandscape) "portrait" else "landscape"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateSystemBars(newConfig)
    }

    fun updateSystemBars(config: Configuration) {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // Landscape hides every system bar. Portrait keeps the status bar but hides the navigation
        // bar.
        when (config.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            else -> {
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            }
        }
    }
}
