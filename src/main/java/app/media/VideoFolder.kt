package app.media

data class VideoFolder(
    val id: String,
    val name: String,
    val path: String?,
    val videos: List<Video>,
    val hint: String?,
) {
    /** The newest video's modified time: the library lists folders newest first by it. */
    val latestDateModified: Long
        get() = videos.maxOfOrNull { it.dateModified } ?: 0L

    /**
     * Every video is printed in full, so large folders give long strings.
     */
    override fun toString(): String = "Folder(id=$id, name=$name, path=$path, videos=$videos, hint=$hint)"
}
