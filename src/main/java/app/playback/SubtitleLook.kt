/*
 * Enums for the subtitle and player options. Each entry carries the label shown for it, with size
 * adding an sp value and colour an ARGB value.
 */
package app.playback

/** Subtitle text size, stored by name under "subtitleSize". */
enum class SubtitleSize(val label: String, val sp: Int) {
    /**
     * Text is drawn at 20 sp.
     */
    Medium("متوسط", 20),
}

/** How the subtitle text stands off the picture, stored under "subtitleStyle". */
enum class SubtitleStyle(val label: String) {
    Shadow("سایه"),
    Shine("درخشش"),
    Box("کادر"),
    Outline("دورخط"),
}

/** Subtitle text colour, stored under "subtitleColor". */
enum class SubtitleColor(val label: String, val argb: Long) {
    /**
     * 0xFFFFFFFF is fully opaque white. Held as a Long, it stays positive.
     */
    White("سفید", 0xFFFFFFFF),
}

/** What a horizontal swipe on the video does, stored under "swipeAction": step a line or seek. */
enum class SwipeAction(val label: String) {
    Line("جمله"),
    Seek("جلو و عقب"),
}

/** How the transcript list is laid out, stored under "listLayout". */
enum class ListLayout(val label: String) {
    Script("متن"),
}
