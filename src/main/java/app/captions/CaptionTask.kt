/*
 * As a Runnable, kind 1 cancels any pending on-device retry on the controller's main handler, then
 * clears the words; any other kind does nothing.
 */
package app.captions

/** Clears the caption words after a seek or flush of the film's audio. */
class CaptionTask(
    val kind: Int,
    val target: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> {
                val controller = target as CaptionController
                controller.mainHandler.removeCallbacks(controller.retryOnDevice)
                controller.clearWords()
            }
        }
    }
}
