// Stand-in for media3's androidx.media3.common.Tracks: the track groups of the current media and which are selected.
package androidx.media3.common

class Tracks(groups: List<Group>) {
    val groups: List<Group> = groups.toList()

    fun isEmpty(): Boolean = groups.isEmpty()

    class Group(
        @JvmField val mediaTrackGroup: TrackGroup,
        adaptiveSupported: Boolean,
        private val trackSupport: IntArray,
        private val trackSelected: BooleanArray,
    ) {
        @JvmField val length: Int = mediaTrackGroup.length

        // Kept as given here, while media3 reports false for a group of one track.
        val isAdaptiveSupported: Boolean = adaptiveSupported

        val type: Int get() = mediaTrackGroup.type

        val isSelected: Boolean get() = trackSelected.any { it }

        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)

        fun isTrackSelected(trackIndex: Int): Boolean = trackSelected[trackIndex]

        fun isTrackSupported(trackIndex: Int): Boolean = trackSupport[trackIndex] == C.FORMAT_HANDLED
    }

    companion object {
        @JvmField val EMPTY = Tracks(emptyList())
    }
}
