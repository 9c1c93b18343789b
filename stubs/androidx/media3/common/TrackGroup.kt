// Stand-in for media3's androidx.media3.common.TrackGroup: formats of one track, its type taken from their MIME type.
package androidx.media3.common

class TrackGroup(@JvmField val id: String, vararg formats: Format) {
    private val formats = formats.toList()

    @JvmField val length: Int = formats.size

    /**
     * Every application/ type is text here, unlike media3, where application/id3 is metadata.
     */
    @JvmField val type: Int = when ((formats.firstOrNull()?.let { it.sampleMimeType ?: it.containerMimeType } ?: "").substringBefore('/')) {
        "audio" -> C.TRACK_TYPE_AUDIO
        "video" -> C.TRACK_TYPE_VIDEO
        "text", "application" -> C.TRACK_TYPE_TEXT
        else -> C.TRACK_TYPE_UNKNOWN
    }

    fun getFormat(index: Int): Format = formats[index]

    fun indexOf(format: Format): Int = formats.indexOf(format)
}
