package app.player

import android.app.Application
import android.net.Uri
import app.matroska.DocumentFiles
import app.subtitles.srtText

/** Writes the rendered text to [target] and returns the target's display name, or null on failure. */
class WriteBytesToUriJob(
    private val cues: List<*>,
    private val offsetMs: Long,
    private val viewModel: PlayerViewModel,
    private val target: Uri,
) {
    suspend fun run(): String? {
        val appCtx = viewModel.getApplication<Application>()
        // Any exception, including a failed open or write, returns null instead of propagating.
        return runCatching {
            val content = srtText(offsetMs, cues).toByteArray(Charsets.UTF_8)
            // Prefer truncating the target; fall back to plain write mode.
            val stream = runCatching { appCtx.contentResolver.openOutputStream(target, "wt") }.getOrNull()
                ?: appCtx.contentResolver.openOutputStream(target, "w")
            // Throws when both opens return null, which yields null. use closes the stream even
            // when the write fails.
            requireNotNull(stream).use { out -> out.write(content) }
            // The name is read only after the write succeeds.
            DocumentFiles.getDisplayName(appCtx, target)
        }.getOrNull()
    }
}
