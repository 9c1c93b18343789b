// Stand-in for media3's androidx.media3.common.TrackSelectionOverride: the tracks of a group chosen by the user.
package androidx.media3.common

/**
 * No index range check here, while media3 throws IndexOutOfBoundsException.
 */
class TrackSelectionOverride(@JvmField val mediaTrackGroup: TrackGroup, trackIndices: List<Int>) {
    @JvmField val trackIndices: List<Int> = trackIndices.toList()

    constructor(mediaTrackGroup: TrackGroup, trackIndex: Int) : this(mediaTrackGroup, listOf(trackIndex))

    val type: Int get() = mediaTrackGroup.type
}
