/*
 * Replaces the default audio sink with one whose only processor is the caption AudioConverter, so
 * the converter sees the decoded audio on its way to output. Every other renderer comes from
 * DefaultRenderersFactory unchanged.
 */
package app.audio

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import app.captions.AudioConverter

/** The player's renderers, with the live-caption tap ([AudioConverter]) in the audio sink's processors. */
class CaptureRenderersFactory(context: Context, val capture: AudioConverter) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? = DefaultAudioSink.Builder(context)
        .setAudioProcessors(arrayOf(capture))
        .build()
}
