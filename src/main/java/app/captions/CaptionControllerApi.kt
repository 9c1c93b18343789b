package app.captions

/** What the audio tap hands its buffers to (the caption controller). */
interface CaptionControllerApi
