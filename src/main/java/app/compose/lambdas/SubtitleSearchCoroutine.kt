/*
 * Declares a class whose only member is a companion object holding a private log tag, so instances
 * carry no state and the class exposes no methods.
 */
package app.compose.lambdas

import android.content.Context
import android.net.Uri
import android.util.Log
import app.matroska.DocumentFiles
import app.matroska.FoundSubtitle
import app.matroska.SubtitleExtractor
import app.matroska.SubtitleTrack
import app.media.MediaUris
import app.media.UriReadability
import app.playback.WatchEntry
import app.player.MediaInfo
import app.player.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.HashSet

class SubtitleSearchCoroutine {

    // searchLocalSubtitles and loadEmbeddedSubtitles moved to SubtitleCache.load.

    companion object {
        /**
         * As a private const, this tag is a compile-time string visible only inside this class and
         * its companion.
         */
        private const val TAG = "ViwaSubs"
    }
}
