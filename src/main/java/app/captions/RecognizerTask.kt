/*
 * Runs either a local-engine failure report (kind 0) or the local engine's worker loop. Kind 0
 * marks the model missing only when its generation is still the current session, then always
 * reports the failure. The loop shares the sherpa-onnx recognizer with other code through
 * recognizerLock and keeps its own stream on it. It turns queued audio chunks into text posted to
 * the main handler, tagged with this generation.
 */
package app.captions

import android.util.Log
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream
import java.util.concurrent.TimeUnit

/**
 * Kind 0 (generation, controller): the local engine failed, so its model is taken as unusable and
 * the controller moves to the next engine. Kind 1 (token, 1, engine): the local engine's worker
 * thread: loads (or reuses) the shared recognizer, reports ready, then decodes the queued audio and
 * posts partial and final text until the engine stops or a newer start replaces this token.
 */
class RecognizerTask(val generation: Int, val kind: Int, val target: Any) : () -> Unit {

    constructor(generation: Int, controller: CaptionController) : this(generation, 0, controller)

    override fun invoke() {
        when (kind) {
            0 -> {
                val controller = target as CaptionController
                if (generation == controller.sessionId) controller.localModelMissing = true
                controller.onEngineFailed(generation)
            }
            else -> decodeLoop(target as SherpaCaptionEngine)
        }
    }

    private fun decodeLoop(engine: SherpaCaptionEngine) {
        var stream: OnlineStream? = null
        var owner: OnlineRecognizer? = null
        var shown = ""
        try {
            while (engine.running && engine.generation == generation) {
                synchronized(SherpaCaptionEngine.recognizerLock) {
                    // The shared recognizer may have been released since the last chunk: load it again.
                    val recognizer = SherpaCaptionEngine.recognizerHolder
                        ?: OnlineRecognizer(config = engine.buildConfig()).also { engine.setRecognizer(it) }
                    // A new or reloaded recognizer needs a fresh stream, because the old stream
                    // belongs to the released one. The ready post goes out only for the loop's
                    // first recognizer, not for reloads.
                    if (recognizer !== owner) {
                        stream?.release()
                        stream = recognizer.createStream()
                        if (owner == null) engine.mainHandler.post(GenerationCallback(generation, engine, 1))
                        owner = recognizer
                        shown = ""
                    }
                }
                // Waits at most 100 ms without holding the lock, so a release can run between
                // chunks and a stop is noticed soon. An empty poll restarts the loop and its
                // checks.
                val chunk = engine.audioQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                synchronized(SherpaCaptionEngine.recognizerLock) {
                    val recognizer = owner!!
                    // If the recognizer was released or replaced during the wait, the chunk is
                    // dropped, and the next pass builds a new stream.
                    if (SherpaCaptionEngine.recognizerHolder !== recognizer) return@synchronized
                    val s = stream!!
                    // A flush of the film's audio (seek) starts a new utterance.
                    if (engine.resetPending) {
                        engine.resetPending = false
                        recognizer.reset(s)
                        shown = ""
                    }
                    s.acceptWaveform(chunk.samples, chunk.sampleRate)
                    while (recognizer.isReady(s)) recognizer.decode(s)
                    val text = recognizer.getResult(s).text.trim()
                    // At an endpoint, the final text is posted with kind 1 only if it is
                    // non-empty, and the stream is reset. Otherwise partial text is posted with
                    // kind 0 only when it changed: "hel" then "hello" posts twice, and a repeated
                    // "hello" is not posted again.
                    if (recognizer.isEndpoint(s)) {
                        if (text.isNotEmpty()) engine.mainHandler.post(GenerationStringCallback(generation, engine, text, 1))
                        recognizer.reset(s)
                        shown = ""
                    } else if (text != shown) {
                        shown = text
                        engine.mainHandler.post(GenerationStringCallback(generation, engine, text, 0))
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throw, including a failed model load, posts the failure callback for this
            // generation; the finally block still releases the stream.
            Log.w("TarvoCaptions", "local engine stopped", e)
            engine.mainHandler.post(GenerationCallback(generation, engine, 0))
        } finally {
            stream?.release()
        }
    }
}
