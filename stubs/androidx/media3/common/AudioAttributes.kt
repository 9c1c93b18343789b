// Stand-in for media3's androidx.media3.common.AudioAttributes (kept by the player; the stand-in plays no sound).
package androidx.media3.common

/**
 * Only content type and usage are kept, while media3 also keeps flags, capture policy and
 * spatialization behavior.
 */
class AudioAttributes private constructor(@JvmField val contentType: Int, @JvmField val usage: Int) {

    class Builder {
        private var contentType = C.AUDIO_CONTENT_TYPE_UNKNOWN
        private var usage = C.USAGE_MEDIA

        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun build() = AudioAttributes(contentType, usage)
    }

    companion object {
        @JvmField val DEFAULT = Builder().build()
    }
}
