package app.matroska

/** A subtitle track read from a separate file. */
data class ExternalTrack(val uri: String, val name: String) : TrackSource {
    override fun toString(): String = "External(uri=$uri, name=$name)"
}
