package app.filepicker

import app.media.Video
import app.media.VideoFolder

/** A video found by the home screen's search, with the folder it is in. */
data class SearchHit(val video: Video, val folder: VideoFolder)

/** The text lowercased, with each run of whitespace made one space, for matching search terms. */
fun normalizeSearchText(text: String): String = text.lowercase().replace(Regex("\\s+"), " ")
