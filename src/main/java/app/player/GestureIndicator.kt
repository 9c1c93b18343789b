package app.player

/**
 * The feedback a gesture on the video shows while it lasts: [BrightnessValue], [VolumeValue] or
 * [SeekValue].
 */
interface GestureIndicator
