// Stand-in for media3's androidx.media3.common.C: the constants the app and the player stand-in use.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1

    const val TRACK_TYPE_UNKNOWN = -1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3

    const val FORMAT_HANDLED = 4

    const val ENCODING_INVALID = 0
    const val ENCODING_PCM_16BIT = 2
    const val ENCODING_PCM_8BIT = 3
    const val ENCODING_PCM_FLOAT = 4
    const val ENCODING_PCM_24BIT = 0x15
    const val ENCODING_PCM_32BIT = 0x16

    const val AUDIO_CONTENT_TYPE_UNKNOWN = 0
    const val AUDIO_CONTENT_TYPE_MOVIE = 3

    const val USAGE_MEDIA = 1

    const val WAKE_MODE_NONE = 0
    const val WAKE_MODE_LOCAL = 1
}
