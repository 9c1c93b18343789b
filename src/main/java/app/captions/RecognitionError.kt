package app.captions

/** Why Android's recognizer gave up. */
enum class RecognitionError { NoLanguage, NoPermission, Unusable }
