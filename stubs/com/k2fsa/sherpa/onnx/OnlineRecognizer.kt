// Stands for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx: the streaming recognizer and its configs).
// Plain stand-in: no speech model or native library exists here, so nothing is ever recognized (the
// result text stays empty). It checks that the configured model files exist, as loading a model does,
// and runs the endpoint rules on the audio's loudness (silence and utterance length).
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
)

/** Fires when trailing silence reaches [minTrailingSilence] s (after text, if [mustContainNonSilence]) or the utterance [minUtteranceLength] s; 0 turns a limit off. */
data class EndpointRule(val mustContainNonSilence: Boolean, val minTrailingSilence: Float, val minUtteranceLength: Float)

data class EndpointConfig(val rule1: EndpointRule, val rule2: EndpointRule, val rule3: EndpointRule)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val endpointConfig: EndpointConfig,
    val enableEndpoint: Boolean = true,
    val decodingMethod: String = "greedy_search",
)

data class OnlineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OnlineStream {
    internal var pending = 0.0          // seconds accepted, not yet decoded
    internal var utterance = 0.0        // seconds decoded since the last reset
    internal var trailingSilence = 0.0  // seconds of silence at the end of the utterance
    internal var heard = false          // non-silence seen since the last reset
    internal var released = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!released) { "stream released" }
        if (samples.isEmpty() || sampleRate <= 0) return
        val seconds = samples.size.toDouble() / sampleRate
        val rms = Math.sqrt(samples.sumOf { (it * it).toDouble() } / samples.size)
        // Loudness stands in for decoded tokens here: RMS below 0.01 counts as silence.
        // sherpa-onnx instead judges silence and speech by what the model outputs.
        if (rms < 0.01) trailingSilence += seconds else { trailingSilence = 0.0; heard = true }
        pending += seconds
    }

    fun release() { released = true }
}

class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    private var released = false

    init {
        val model = config.modelConfig
        for (path in listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)) {
            // Only checks that each path is a file, even when an assetManager is given.
            // sherpa-onnx loads the files through that AssetManager in that case, and it loads the
            // model itself.
            require(File(path).isFile) { "model file missing: $path" }
        }
    }

    fun createStream(hotwords: String = ""): OnlineStream { check(!released) { "recognizer released" }; return OnlineStream() }

    /** A stream is ready when a 10 ms feature frame is waiting. */
    fun isReady(stream: OnlineStream): Boolean = stream.pending >= 0.01

    fun decode(stream: OnlineStream) {
        check(!released) { "recognizer released" }
        stream.utterance += stream.pending
        stream.pending = 0.0
    }

    /**
     * The text is always empty here, whereas sherpa-onnx returns the text decoded so far.
     */
    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult("", emptyArray(), FloatArray(0))

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val e = config.endpointConfig
        return listOf(e.rule1, e.rule2, e.rule3).any { rule ->
            (!rule.mustContainNonSilence || stream.heard) &&
                (rule.minTrailingSilence <= 0f || stream.trailingSilence >= rule.minTrailingSilence) &&
                (rule.minUtteranceLength <= 0f || stream.utterance >= rule.minUtteranceLength) &&
                (rule.minTrailingSilence > 0f || rule.minUtteranceLength > 0f)
        }
    }

    fun reset(stream: OnlineStream) {
        stream.utterance = 0.0
        stream.trailingSilence = 0.0
        stream.heard = false
    }

    fun release() { released = true }
}
