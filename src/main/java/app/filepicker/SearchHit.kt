package app.filepicker

import app.media.Video
import app.media.VideoFolder

/** A video found by the home screen's search, with the folder it is in. */
data class SearchHit(val video: Video, val folder: VideoFolder)

/**
 * The text lowercased, the Arabic yeh and kaf made the Persian ones (as the word picker shows them), with each run of
 * whitespace made one space, for matching search terms.
 */
fun normalizeSearchText(text: String): String =
    text.lowercase().replace('ي', 'ی').replace('ك', 'ک').replace(Regex("\\s+"), " ")
