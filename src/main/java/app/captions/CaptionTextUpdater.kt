/*
 * Each call is checked against CaptionController.sessionId, so an updater built for one session
 * goes quiet once the session changes. Example: "hello  world" gives two words. A blank text gives
 * none, yet a blank final result still empties the partial words.
 */
package app.captions

/**
 * The engines' text sink: a final result is committed to the caption words, a partial one
 * replaces the words still being heard. Text of an older session is dropped.
 */
class CaptionTextUpdater(val generation: Int, val controller: CaptionController) : (String, Boolean) -> Unit {
    override fun invoke(text: String, isFinal: Boolean) {
        if (generation != controller.sessionId) return
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (isFinal) {
            controller.finalWords.value = controller.finalWords.value + words
            controller.partialWords.value = emptyList()
        } else {
            controller.partialWords.value = words
        }
    }
}
