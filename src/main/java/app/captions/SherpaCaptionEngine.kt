/*
 * Runs streaming Sherpa-ONNX recognition for live captions. start() sets running, bumps generation
 * and launches a named thread running a RecognizerTask that holds that generation as its token.
 * write() hands audio to that side through a bounded queue, and flush() empties the queue and
 * raises resetPending. stop() clears running, bumps generation again so the earlier token no
 * longer matches, and empties the queue. The OnlineRecognizer itself is held in the companion, so
 * every instance shares it. setRecognizer swaps it under recognizerLock and schedules a delayed
 * release on the main thread.
 */
package app.captions

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/*
 * Live-caption engine on Sherpa-ONNX's streaming transducer; audio arrives
 * through write() and is decoded on its own thread.
 */
class SherpaCaptionEngine(
    val context: Context,
    val textUpdater: CaptionTextUpdater,
    val onReady: EngineReadyCallback,
    val onFailure: RecognizerTask,
) : LiveCaptionEngine {

    /**
     * Volatile so a flag set by flush() is visible to the decoding thread.
     */
    @Volatile
    var resetPending = false

    // Session generation, bumped by start() and stop().
    @Volatile
    var generation = 0
    val mainHandler: Handler = sharedHandler

    // Bounded backlog: when full the oldest chunk is dropped and counted.
    var droppedChunks = 0L
    /**
     * Holds at most 800 chunks; write() drops the oldest when it is full.
     */
    val audioQueue = LinkedBlockingQueue<AudioChunk>(800)

    override fun start() {
        // A second start() while running launches no second thread.
        if (running) return
        running = true
        resetPending = false
        generation++
        val token = generation
        // The task gets the generation current at launch, which lets it be told apart from later
        // starts.
        thread(name = "tarvo-live-captions", block = RecognizerTask(token, 1, this))
    }

    override fun stop() {
        running = false
        generation++
        audioQueue.clear()
    }

    override fun flush() {
        if (!running) return
        audioQueue.clear()
        resetPending = true
    }

    override fun write(samples: FloatArray, sampleRate: Int) {
        // Nothing is queued after stop() or for an empty sample array.
        if (!running || samples.isEmpty()) return
        val chunk = AudioChunk(samples, sampleRate)
        // offer() fails only when the queue is full. One chunk is then polled away, making room
        // for the new one.
        if (audioQueue.offer(chunk)) return
        audioQueue.poll()  // drop the oldest chunk
        audioQueue.offer(chunk)
        droppedChunks++
        if (droppedChunks % 50L == 1L) {
            Log.w("TarvoCaptions", "captions behind the film: dropped $droppedChunks chunks")
        }
    }

    fun buildConfig(): OnlineRecognizerConfig {
        val context = this.context
        // Features are computed at 16 kHz with 80 dimensions.
        val feat = FeatureConfig(sampleRate = 16000, featureDim = 80)
        val model = OnlineModelConfig(
            transducer = OnlineTransducerModelConfig(
                encoder = ModelDownloader.getModelFilePath(context, "encoder.onnx"),
                decoder = ModelDownloader.getModelFilePath(context, "decoder.onnx"),
                joiner = ModelDownloader.getModelFilePath(context, "joiner.onnx"),
            ),
            tokens = ModelDownloader.getModelFilePath(context, "tokens.txt"),
            numThreads = 2,
        )
        // Sherpa endpoint rules: 2.4 s of trailing silence even with no speech, 0.8 s of silence
        // after speech, or an utterance reaching 12 s.
        val endpoint = EndpointConfig(
            EndpointRule(false, 2.4f, 0.0f),
            EndpointRule(true, 0.8f, 0.0f),
            EndpointRule(false, 0.0f, 12.0f),
        )
        return OnlineRecognizerConfig(
            featConfig = feat,
            modelConfig = model,
            endpointConfig = endpoint,
            enableEndpoint = true,
            decodingMethod = "greedy_search",
        )
    }

    fun setRecognizer(recognizer: OnlineRecognizer) {
        synchronized(recognizerLock) {
            // The old recognizer is released under the shared lock, so no two instances swap it at
            // the same time.
            recognizerHolder?.release()
            recognizerHolder = recognizer
        }
        // Reschedule the delayed releaser.
        mainHandler.removeCallbacks(recognizerReleaser)
        // The release timer restarts with each call and runs 180000 ms (three minutes) after the
        // latest one.
        mainHandler.postDelayed(recognizerReleaser, 180000L)
    }

    @Volatile
    var running = false

    companion object {
        @JvmField
        var recognizerHolder: OnlineRecognizer? = null

        @JvmField
        val recognizerLock: RecognizerLock = RecognizerLock(0)

        @JvmField
        val sharedHandler: Handler = Handler(Looper.getMainLooper())

        @JvmField
        val recognizerReleaser: RecognizerReleaser = RecognizerReleaser(0)
    }
}
