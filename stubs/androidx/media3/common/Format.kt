// Stand-in for media3's androidx.media3.common.Format: the fields of a track's format that the app reads.
package androidx.media3.common

/**
 * Formats with the same fields are not equal in this stub, which keeps Object's equals, unlike
 * media3's Format, which compares its fields.
 */
class Format private constructor(builder: Builder) {
    @JvmField val id: String? = builder.id
    @JvmField val label: String? = builder.label
    @JvmField val language: String? = builder.language
    @JvmField val containerMimeType: String? = builder.containerMimeType
    @JvmField val sampleMimeType: String? = builder.sampleMimeType
    @JvmField val width: Int = builder.width
    @JvmField val height: Int = builder.height
    @JvmField val channelCount: Int = builder.channelCount
    @JvmField val sampleRate: Int = builder.sampleRate
    @JvmField val pcmEncoding: Int = builder.pcmEncoding

    class Builder {
        internal var id: String? = null
        internal var label: String? = null
        internal var language: String? = null
        internal var containerMimeType: String? = null
        internal var sampleMimeType: String? = null
        internal var width = NO_VALUE
        internal var height = NO_VALUE
        internal var channelCount = NO_VALUE
        internal var sampleRate = NO_VALUE
        internal var pcmEncoding = NO_VALUE

        fun setId(id: String?) = apply { this.id = id }
        fun setLabel(label: String?) = apply { this.label = label }
        fun setLanguage(language: String?) = apply { this.language = language }
        fun setContainerMimeType(mimeType: String?) = apply { containerMimeType = mimeType }
        fun setSampleMimeType(mimeType: String?) = apply { sampleMimeType = mimeType }
        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setChannelCount(channelCount: Int) = apply { this.channelCount = channelCount }
        fun setSampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }
        fun setPcmEncoding(pcmEncoding: Int) = apply { this.pcmEncoding = pcmEncoding }
        fun build() = Format(this)
    }

    companion object {
        const val NO_VALUE = -1
    }
}
