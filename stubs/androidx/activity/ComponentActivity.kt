// Stands for androidx.activity.ComponentActivity: lifecycle, view models, activity results, back callbacks and the Compose scene that setContent draws into.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {

    /**
     * Made with createUnsafe, so lifecycle changes are not checked to run on the main thread,
     * unlike the registry of the androidx activity.
     */
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private var store: ViewModelStore? = null
    /**
     * Reading the store before the activity is attached to an Application does not throw here,
     * unlike androidx.
     */
    override val viewModelStore: ViewModelStore
        get() = store ?: ((lastNonConfigurationInstance as? ViewModelStore) ?: ViewModelStore()).also { store = it }

    // A recreated activity (configuration change) gets the same view models back.
    override fun onRetainNonConfigurationInstance(): Any? = store

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    // ---- activity results ----

    private class Registration(val contract: ActivityResultContract<Any?, Any?>, val callback: ActivityResultCallback<Any?>)

    private val registrations = HashMap<Int, Registration>()

    @Suppress("UNCHECKED_CAST")
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        // Registering is allowed in any lifecycle state here, unlike androidx, which throws once
        // the activity is STARTED, and registrations are never removed when the activity is
        // destroyed.
        val requestCode = REQUEST_CODE_BASE + registrations.size
        val registration = Registration(contract as ActivityResultContract<Any?, Any?>, callback as ActivityResultCallback<Any?>)
        registrations[requestCode] = registration
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val synchronous = registration.contract.getSynchronousResult(this@ComponentActivity, input)
                if (synchronous != null) {
                    registration.callback.onActivityResult(synchronous.value)
                    return
                }
                val intent = registration.contract.createIntent(this@ComponentActivity, input)
                if (intent.action == ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
                    val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)!!
                    requestPermissions(permissions, requestCode)
                } else {
                    startActivityForResult(intent, requestCode)
                }
            }
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val registration = registrations[requestCode]
        if (registration == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        registration.callback.onActivityResult(registration.contract.parseResult(resultCode, data))
    }

    @Deprecated("Deprecated in Android")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode !in registrations) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        val data = Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        onActivityResult(requestCode, RESULT_OK, data)
    }

    // ---- lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        frameHandler.post(frameLoop)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        frameHandler.removeCallbacks(frameLoop)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) store?.clear()
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }

    // ---- the Compose scene (see androidx.activity.compose.setContent) ----

    /** The headless scene that setContent composes into; null until setContent runs. */
    var composeScene: ImageComposeScene? = null
        internal set

    private val frameHandler = Handler(Looper.getMainLooper())

    // Like Choreographer: while started, a frame every 16 ms of the main looper's clock draws the scene when something changed.
    private val frameLoop = object : Runnable {
        override fun run() {
            if (composeScene?.hasInvalidations() == true) renderFrame()
            frameHandler.postDelayed(this, FRAME_MILLIS)
        }
    }

    /** Runs pending recomposition, layout and drawing at the main looper's clock; returns the frame as PNG bytes. */
    fun renderFrame(): ByteArray? {
        val scene = composeScene ?: return null
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        try {
            return image.encodeToData(EncodedImageFormat.PNG)?.bytes
        } finally {
            image.close()
        }
    }

    /** Draws the scene and writes it to [file] as a PNG. */
    fun writeScreen(file: File): File {
        val png = renderFrame() ?: error("no Compose content in $this")
        file.parentFile?.mkdirs()
        file.writeBytes(png)
        return file
    }

    /** Sends a touch press and release at ([x], [y]) pixels of the scene. */
    fun tap(x: Float, y: Float) {
        val scene = composeScene ?: error("no Compose content in $this")
        val time = SystemClock.uptimeMillis()
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), timeMillis = time, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), timeMillis = time + 50, type = PointerType.Touch)
    }

    private companion object {
        const val REQUEST_CODE_BASE = 0xA000
        const val FRAME_MILLIS = 16L
    }
}
