/*
 * Looks up the track's caption URL on the IO dispatcher. It then applies a default primary
 * subtitle only if that track is still current and no primary subtitle is set yet.
 */
package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerViewModel.fetchSubtitleFor(track: MediaInfo) {
    val captionUrl = withContext(Dispatchers.IO) { subtitleUrlForTrack(track) }
    val current = currentMedia
    if (current?.key == track.key && primarySubtitle == null) {
        setPrimarySubtitle(PlayerViewModel.pickDefaultSubtitle(captionUrl, subtitleTracks), replaceHoldLine = false, pauseAfterChange = false)
    }
}

suspend fun PlayerViewModel.awaitTrackLoad(track: MediaInfo) {
    awaitCaptionLoad(track)
}
