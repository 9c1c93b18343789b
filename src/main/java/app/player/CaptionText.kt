package app.player

/** Subtitle text paired with an index; [EMPTY] stands for no text. */
class CaptionText(val text: String, val index: Int) {
    companion object {
        /**
         * Java callers see EMPTY as a static field rather than through a getter.
         */
        @JvmField
        val EMPTY = CaptionText("", 0)
    }
}
