/*
 * Holds one caption session's state as Compose state and chooses which speech engine feeds it,
 * moving to another engine when one fails. startRecognizer tries Google on-device first. Each
 * failure goes to onEngineFailed, which tries the local Sherpa model, then Google network
 * recognition, and otherwise ends in NeedsModel or Failed. sessionId serves as the generation:
 * callbacks and engines are built with the current value, and stop() increments it so late calls
 * from an older session are ignored. Caption text lives in finalWords and partialWords, and
 * clearWords adds their sizes to clearedWordCount before emptying them.
 */
package app.captions

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class CaptionController(
    context: Application,
    val audioTap: AudioConverter,
    val positionProvider: () -> Any?,
    val playingProvider: () -> Any?,
) : CaptionControllerApi {
    val context: Context = context

    var timestamp: Long = 0L

    /**
     * Runs on the main looper; stop() removes pending packRecheck and retryOnDevice runs from it.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    val captionState: MutableState<CaptionState> = mutableStateOf(CaptionState.Off)

    // Which engine is live (null when none).
    val engineKind: MutableState<CaptionEngineKind?> = mutableStateOf(null)

    val errorMessage: MutableState<String?> = mutableStateOf(null)

    val state: CaptionState
        get() = captionState.value

    @Volatile
    var engine: LiveCaptionEngine? = null

    /**
     * When false, onEngineFailed does nothing; only stop() clears it here.
     */
    var running: Boolean = false

    /**
     * Generation of the current session; stop() increments it, so values captured before the stop
     * no longer match.
     */
    var sessionId: Int = 0

    // Set after the on-device engine fails; cleared once the English pack is installed.
    var onDeviceFailed: Boolean = false

    var hasHeardSpeech: Boolean = false

    var isRestarting: Boolean = false

    // Starts a session's first engine: Google on-device when Android offers it and it has not
    // failed, otherwise the fallback order of onEngineFailed.
    fun startRecognizer(generation: Int) {
        // supportsOnDevice is checked first, so isOnDeviceRecognitionAvailable (an API 33 call)
        // runs only on Tiramisu or newer.
        if (supportsOnDevice && !onDeviceFailed && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            startEngine(CaptionEngineKind.GoogleOnDevice, generation)
        } else {
            onEngineFailed(generation)
        }
    }

    // Picks the next engine for the session after a failure, or ends in NeedsModel/Failed.
    fun onEngineFailed(generation: Int) {
        // Drops stale calls. Example: a session started with generation 3 is stopped, so sessionId
        // becomes 4, and a late failure carrying 3 returns here.
        if (generation != sessionId || !running) {
            return
        }
        // The local model is used only when it is not flagged missing, the native library is
        // present and the model is installed.
        if (!localModelMissing && ModelDownloader.hasNativeLibrary(context) && ModelDownloader.isInstalled(context)) {
            startEngine(CaptionEngineKind.Local, generation)
            return
        }
        if (supportsOnDevice && !networkUnavailable && SpeechRecognizer.isRecognitionAvailable(context)) {
            startEngine(CaptionEngineKind.GoogleNetwork, generation)
            return
        }
        // The native library is present but the model is not installed, so the session ends in
        // NeedsModel rather than Failed.
        if (ModelDownloader.hasNativeLibrary(context) && !ModelDownloader.isInstalled(context)) {
            engine?.stop()
            engine = null
            engineKind.value = null
            setState(CaptionState.NeedsModel)
            return
        }
        engine?.stop()
        engine = null
        engineKind.value = null
        setState(CaptionState.Failed)
    }

    // Running total of words dropped by clearWords().
    val clearedWordCount: MutableIntState = mutableIntStateOf(0)

    val finalWords: MutableState<List<Any?>> = mutableStateOf(emptyList())

    val partialWords: MutableState<List<Any?>> = mutableStateOf(emptyList())

    fun setState(state: CaptionState) {
        captionState.value = state
    }

    fun stop() {
        // A second stop() is a no-op, but a stopped controller left in NeedsModel or Failed still
        // runs the reset back to Off.
        if (!running && state == CaptionState.Off) {
            return
        }
        running = false
        // Invalidates every callback built with the old generation.
        sessionId++
        audioTap.listener = null
        engine?.stop()
        engine = null
        engineKind.value = null
        mainHandler.removeCallbacks(retryOnDevice)
        mainHandler.removeCallbacks(packRecheck)
        clearWords()
        setState(CaptionState.Off)
    }

    fun startEngine(variant: CaptionEngineKind, generation: Int) {
        // Any previous engine is stopped before its replacement is built.
        engine?.stop()
        val textUpdater = CaptionTextUpdater(generation, this)
        val onReady = EngineReadyCallback(generation, this, variant)
        val nextEngine: LiveCaptionEngine = when (variant) {
            CaptionEngineKind.GoogleOnDevice, CaptionEngineKind.GoogleNetwork -> {
                // Before Tiramisu no Google engine is built, and the method returns without
                // changing engine, engineKind or state.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return
                }
                GoogleCaptionEngine(
                    context,
                    variant == CaptionEngineKind.GoogleOnDevice,
                    textUpdater,
                    onReady,
                    GoogleFailureHandler(generation, this, variant),
                )
            }
            CaptionEngineKind.Local -> SherpaCaptionEngine(
                context,
                textUpdater,
                onReady,
                RecognizerTask(generation, this),
            )
        }
        Log.i("TarvoCaptions", "captions engine: ${variant.label}")
        engineKind.value = variant
        engine = nextEngine
        // When engines are switched mid-session, Listening is kept; otherwise the UI shows Loading
        // until the new engine reports.
        if (state != CaptionState.Listening) {
            setState(CaptionState.Loading)
        }
        // engine and engineKind are set before start(), so a later stop() or failure acts on this
        // engine.
        nextEngine.start()
    }

    var localModelMissing: Boolean = false

    var networkUnavailable: Boolean = false

    /**
     * stop() removes any pending run of this poller and of retryOnDevice from mainHandler.
     */
    val packRecheck: CaptionPoller = CaptionPoller(1, this)

    val retryOnDevice: CaptionPoller = CaptionPoller(0, this)

    fun clearWords() {
        val cleared = clearedWordCount.intValue
        val size = finalWords.value.size
        // Adds both list sizes to the running total. Example: total 5, three final words, two
        // partial words gives 10.
        clearedWordCount.intValue = partialWords.value.size + size + cleared
        finalWords.value = emptyList()
        partialWords.value = emptyList()
    }

    companion object {
        @JvmField
        val supportsOnDevice: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }
}
