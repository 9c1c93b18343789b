package app.captions

/** The monitor that guards the shared sherpa-onnx recognizer. */
class RecognizerLock(val kind: Int)
