/*
 * Value type for a span of one media item: equals, hashCode and toString all use the same four
 * fields, so refs to the same span compare equal and hash alike.
 */
package app.dictionary

/** A span of a media item, from [startMs] to [endMs]. */
class SceneRef(val startMs: Long, val endMs: Long, val mediaKey: String, val mediaTitle: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SceneRef) return false
        return mediaKey == other.mediaKey &&
            mediaTitle == other.mediaTitle &&
            startMs == other.startMs &&
            endMs == other.endMs
    }

    override fun hashCode(): Int {
        var result = mediaKey.hashCode()
        // A null title adds 0, keeping hashes consistent with equals.
        result = result * 31 + (mediaTitle?.hashCode() ?: 0)
        result = result * 31 + startMs.hashCode()
        result = result * 31 + endMs.hashCode()
        return result
    }

    override fun toString(): String =
        "SceneRef(mediaKey=$mediaKey, mediaTitle=$mediaTitle, startMs=$startMs, endMs=$endMs)"
}
