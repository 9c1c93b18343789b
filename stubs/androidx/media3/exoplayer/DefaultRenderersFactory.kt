// Stand-in for media3's androidx.media3.exoplayer.DefaultRenderersFactory. It decodes nothing (so the extension mode and
// decoder fallback have no decoder to pick); it builds the audio sink, whose audio processors get the PCM the player
// stand-in plays. A subclass adds processors by overriding buildAudioSink, as with the library.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

open class DefaultRenderersFactory(private val context: Context) {

    fun setExtensionRendererMode(extensionRendererMode: Int): DefaultRenderersFactory = this

    fun setEnableDecoderFallback(enableDecoderFallback: Boolean): DefaultRenderersFactory = this

    protected open fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink? =
        DefaultAudioSink.Builder(context).build()

    internal fun audioSink(): AudioSink? = buildAudioSink(context, false, false)

    companion object {
        const val EXTENSION_RENDERER_MODE_OFF = 0
        const val EXTENSION_RENDERER_MODE_ON = 1
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}
