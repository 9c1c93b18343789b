// Stand-in for media3's androidx.media3.exoplayer.DefaultLoadControl. The player stand-in reads the media's header in
// one go and buffers nothing, so the buffer sizes are taken and not used.
package androidx.media3.exoplayer

class DefaultLoadControl private constructor() {

    class Builder {
        /**
         * Values that media3 rejects, such as maxBufferMs below minBufferMs, pass here.
         */
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) = this
        fun setTargetBufferBytes(targetBufferBytes: Int) = this
        fun setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSizeThresholds: Boolean) = this
        fun build() = DefaultLoadControl()
    }
}
