// Stands for media3's BaseAudioProcessor and AudioProcessor.AudioFormat under the names the caption tap uses (a facade).
package media

typealias AudioProcessorBase = androidx.media3.common.audio.BaseAudioProcessor
typealias PcmFormat = androidx.media3.common.audio.AudioProcessor.AudioFormat
