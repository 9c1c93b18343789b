package app.captions

/** What the live captions are doing, for the status chip. */
enum class CaptionState { Off, Loading, Listening, NeedsModel, Failed }
