package app.matroska

/** Where a subtitle track's cues come from: inside the video ([EmbeddedTrack]) or a separate file ([ExternalTrack]). */
sealed interface TrackSource
