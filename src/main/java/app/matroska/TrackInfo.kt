package app.matroska

/**
 * compression stays null when the track has no ContentEncodings; 3 means header stripping.
 */
data class TrackInfo(
    val number: Long,
    val codec: String,
    val language: String?,
    val name: String?,
    val isDefault: Boolean,
    val isForced: Boolean,
    /** Decodable as text (pgs/vobsub bitmaps excluded). */
    val isText: Boolean,
    val compression: Int?,
    val compressionSettings: ByteArray?,
    /** Lower-cased column names of the ASS/SSA Format: line in CodecPrivate. */
    val assFields: List<String>?,
)
