package app.matroska

/** A subtitle track stored inside the video container. */
data class EmbeddedTrack(val trackNumber: Long, val codec: String) : TrackSource {
    override fun toString(): String = "Embedded(trackNumber=$trackNumber, codec=$codec)"
}
