/*
 * Streams audio into Android's SpeechRecognizer through a pipe instead of the microphone. write()
 * fills a bounded frame queue from the caller's thread, a pump thread drains it into the pipe's
 * write end, and the recognizer reads the other end, which buildIntent describes as 16 kHz mono
 * 16-bit PCM. Recognizer starts, restarts and the watchdog run as callbacks on a main-looper
 * Handler, so stop() can cancel every pending one in one call. The running flag gates the public
 * entry points, and giveUp() turns a failed start into stop() plus an onFailure report.
 */
package app.captions

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class GoogleCaptionEngine(
    @JvmField val context: Context,
    @JvmField val onDevice: Boolean,
    @JvmField val textUpdater: CaptionTextUpdater,
    @JvmField val onReady: EngineReadyCallback,
    @JvmField val onFailure: GoogleFailureHandler,
) : LiveCaptionEngine {
    /**
     * Runs restartTask, the watchdog and flush's starter on the main thread, and lets stop() drop
     * all of them at once.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Holds at most 600 frames, and write() evicts from the head when full, so newer audio is
     * kept.
     */
    @JvmField
    val audioQueue = LinkedBlockingQueue<AudioFrame>(600)

    @JvmField
    var recognizer: SpeechRecognizer? = null

    @Volatile
    @JvmField
    var running = false

    @Volatile
    @JvmField
    var restartPending = false

    /**
     * Passed to onFailure along with the RecognitionError when the engine gives up.
     */
    @JvmField
    var lastErrorCode = 0

    @JvmField
    var busyCount = 0

    @JvmField
    var errorCount = 0

    @JvmField
    var readyNotified = false

    @JvmField
    var lastCancelTime = 0L

    /**
     * Read end of the pipe, handed to the recognizer as EXTRA_AUDIO_SOURCE; startRecognizer does
     * nothing while it is null.
     */
    @JvmField
    var audioInput: ParcelFileDescriptor? = null

    @Volatile
    @JvmField
    var audioOutput: ParcelFileDescriptor.AutoCloseOutputStream? = null

    @Volatile
    @JvmField
    var lastWriteTime = 0L

    @JvmField
    var watchdogCancelled = false

    /**
     * A single shared instance lets removeCallbacks find and replace the one pending restart.
     */
    @JvmField
    val restartTask = RecognitionStarter(this, 0)

    @JvmField
    val watchdog = RecognizerWatchdog(0, this)

    @JvmField
    val recognitionListener = CaptionRecognitionListener(this)

    override fun start() {
        if (running) return
        running = true

        val pipe = ParcelFileDescriptor.createPipe()
        audioInput = pipe[0]
        // Wrapping the write end in AutoCloseOutputStream means closing the stream also closes its
        // descriptor.
        audioOutput = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])

        // audio pump: resamples queued frames to 16 kHz PCM into the pipe
        thread(name = "acme-captions-google") { GoogleAudioPump(0, this).invoke() }
        startRecognizer()
        Log.i("AcmeCaptions", "google engine started, onDevice=$onDevice")
    }

    override fun stop() {
        if (!running) return
        running = false
        // A null token removes every pending callback, so no restart or watchdog runs after
        // teardown.
        handler.removeCallbacksAndMessages(null)
        // Each teardown step is wrapped on its own, so a throwing cancel() still lets destroy()
        // and the pipe release run.
        runCatching {
            recognizer?.cancel()
        }
        runCatching {
            recognizer?.destroy()
        }
        recognizer = null
        releasePipes()
        audioQueue.clear()
    }

    override fun write(samples: FloatArray, sampleRate: Int) {
        if (!running) return
        val frame = AudioFrame(samples, sampleRate)
        // Worked case: with 600 frames queued, offer fails, poll removes the oldest, and the new
        // frame takes the freed slot, leaving 600.
        if (!audioQueue.offer(frame)) {
            // queue full: drop the oldest frame
            audioQueue.poll()
            audioQueue.offer(frame)
        }
    }

    override fun flush() {
        if (!running) return
        audioQueue.clear()
        // the pump resets its filter and resampler state on the next frame
        restartPending = true
        handler.post(RecognitionStarter(this, 1))
    }

    fun releasePipes() {
        // The field is cleared before close, so a thread that reads audioOutput afterwards gets
        // null rather than a closed stream.
        val oldOut = audioOutput
        audioOutput = null
        if (oldOut != null) {
            runCatching {
                oldOut.close()
            }
        }
        runCatching {
            audioInput?.close()
        }
        audioInput = null
    }

    fun startRecognizer() {
        if (!running) return
        // Clearing both pending callbacks first leaves one start sequence and one watchdog active.
        handler.removeCallbacks(restartTask)
        handler.removeCallbacks(watchdog)
        watchdogCancelled = false
        val input = audioInput ?: return
        // An existing recognizer is reused; a new one is created and given the listener only when
        // none exists.
        val rec = recognizer ?: runCatching {
            if (onDevice) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }
        }.getOrNull()?.also {
            it.setRecognitionListener(recognitionListener)
            recognizer = it
        }
        // Creation that throws or returns null ends the engine through giveUp.
        if (rec == null) {
            giveUp(RecognitionError.Unusable)
            return
        }
        runCatching {
            rec.startListening(buildIntent(input))
        }.onFailure {
            Log.w("AcmeCaptions", "startListening failed", it)
            giveUp(RecognitionError.Unusable)
            return
        }
        // watchdog runs 3000 ms after listening starts unless removed first, as
        // cancelWatchdog does.
        handler.postDelayed(watchdog, 3000)
    }

    fun buildIntent(descriptor: ParcelFileDescriptor): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Only the on-device recognizer uses CaptionSupport.language. Otherwise the language is
        // always "en-US".
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (onDevice) CaptionSupport.language else "en-US")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice)
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, descriptor)
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
        // Both silence thresholds are 1200 ms.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L)
    }

    fun scheduleRestart(delayMillis: Long) {
        if (!running) return
        // Replacing the pending restart keeps only the latest request: calls with 500 and then 100
        // give one start, 100 ms after the second call.
        handler.removeCallbacks(restartTask)
        handler.postDelayed(restartTask, delayMillis)
    }

    fun giveUp(error: RecognitionError) {
        // Because stop() sets running to false, only the first giveUp in a start/stop cycle
        // reaches onFailure.
        if (!running) return
        Log.w("AcmeCaptions", "google engine gives up: $error")
        stop()
        onFailure.invoke(error, lastErrorCode)
    }

    companion object {
        @JvmField
        val giveUpErrorCodes: Set<Int> = setOf(
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
        )

        @JvmStatic
        fun cancelWatchdog(engine: GoogleCaptionEngine) {
            // Acts once per recognizer start. startRecognizer resets watchdogCancelled.
            if (engine.watchdogCancelled) return
            engine.watchdogCancelled = true
            engine.handler.removeCallbacks(engine.watchdog)
        }
    }
}
