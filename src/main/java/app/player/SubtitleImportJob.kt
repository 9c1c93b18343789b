/*
 * Reads the picked file's display name off the main thread and passes the uri and that name to the
 * view model's subtitle loader. It then sends one analytics event whose fields depend on whether
 * the loader returned a result. As a suspend extension, it runs in whatever coroutine the caller
 * starts it from.
 */
package app.player

import analytics.Analytics
import android.net.Uri
import app.matroska.DocumentFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a subtitle file the user picked (its display name as the label) and reports `player_subtitle_picked`. */
suspend fun PlayerViewModel.importSubtitle(uri: Uri) {
    val viewModel = this
    // The file is read on the IO dispatcher, and loadSubtitle then runs back on the
    // caller's context.
    val path: String = withContext(Dispatchers.IO) { DocumentFiles.getDisplayName(viewModel.getApplication(), uri) }
    val result = viewModel.loadSubtitleFile(uri, path, null)
    // A failed load logs only ok=false; the Persian flag and line count exist only for
    // a result.
    val params = if (result == null) {
        mapOf("ok" to false)
    } else {
        mapOf("ok" to true, "persian" to result.persian, "lines" to result.lines)
    }
    Analytics.capture("player_subtitle_picked", params)
}
