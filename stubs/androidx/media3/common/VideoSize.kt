// Stand-in for media3's androidx.media3.common.VideoSize: the picture size of the video.
package androidx.media3.common

class VideoSize @JvmOverloads constructor(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val pixelWidthHeightRatio: Float = 1f,
) {
    companion object {
        @JvmField val UNKNOWN = VideoSize(0, 0)
    }
}
