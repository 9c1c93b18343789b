package app.player

/**
 * The feedback a gesture on the video shows while it lasts: [BrightnessValue], [VolumeValue] or
 * [SeekCommand] (the callers also call it Indicator and GestureIndicator).
 */
interface AuthRepository
