/*
 * Releases the sherpa-onnx recognizer shared through SherpaCaptionEngine.recognizerHolder and
 * clears that field, when run with kind 0. A running decode loop finds the holder null on its next
 * pass and loads a new recognizer.
 */
package app.captions

/** Kind 0 frees the shared sherpa-onnx recognizer. */
class RecognizerReleaser(val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Release and nulling happen under recognizerLock, so other code holding that lock
                // never sees a released but non-null recognizer. The field is cleared even when it
                // was already null.
                synchronized(SherpaCaptionEngine.recognizerLock) {
                    SherpaCaptionEngine.recognizerHolder?.release()
                    SherpaCaptionEngine.recognizerHolder = null
                }
            }
        }
    }
}
