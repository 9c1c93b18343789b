// Stand-in for media3's androidx.media3.common.PlaybackParameters: playback speed and pitch.
package androidx.media3.common

/**
 * No check here, while media3 rejects a speed or pitch that is not above zero.
 */
class PlaybackParameters @JvmOverloads constructor(@JvmField val speed: Float, @JvmField val pitch: Float = 1f) {

    fun withSpeed(speed: Float) = PlaybackParameters(speed, pitch)

    override fun equals(other: Any?) = other is PlaybackParameters && other.speed == speed && other.pitch == pitch

    override fun hashCode() = 31 * speed.hashCode() + pitch.hashCode()

    companion object {
        @JvmField val DEFAULT = PlaybackParameters(1f)
    }
}
