package app.captions

/**
 * The caption kind of the merged runnable (moved from ../RecognizerReleaser.java, whose Compose
 * kind stays out of the build): frees the shared sherpa-onnx recognizer.
 */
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
