// Stand-in for media3-ui's androidx.media3.ui.PlayerView: the video surface for a player, a black view with a
// SurfaceView in an AspectRatioFrameLayout sized to the player's video. The player stand-in decodes no picture, so
// the surface stays empty; there are no built-in controls.
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

open class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val contentFrame = AspectRatioFrameLayout(context)

    private val listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) = showSize(videoSize)
    }

    var player: Player? = null
        set(value) {
            if (field === value) return
            field?.removeListener(listener)
            field = value
            value?.addListener(listener)
            showSize(value?.videoSize ?: VideoSize.UNKNOWN)
        }

    /**
     * Stored only: no controls are shown whatever its value, while media3 shows its playback
     * controls when it is true.
     */
    var useController: Boolean = true

    var resizeMode: Int
        get() = contentFrame.resizeMode
        set(value) {
            contentFrame.resizeMode = value
        }

    init {
        setBackgroundColor(Color.BLACK)
        contentFrame.addView(SurfaceView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(contentFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    private fun showSize(size: VideoSize) {
        contentFrame.setAspectRatio(if (size.height == 0) 0f else size.width * size.pixelWidthHeightRatio / size.height)
    }
}
