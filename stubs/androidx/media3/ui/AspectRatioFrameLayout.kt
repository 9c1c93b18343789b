// Stand-in for media3-ui's androidx.media3.ui.AspectRatioFrameLayout: a frame that takes the video's aspect ratio,
// fitted inside its space (RESIZE_MODE_FIT), filling it and cut (RESIZE_MODE_ZOOM) or stretched (RESIZE_MODE_FILL).
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.FrameLayout

open class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var resizeMode: Int = RESIZE_MODE_FIT
        set(value) {
            field = value
            requestLayout()
        }

    private var ratio = 0f

    fun setAspectRatio(widthHeightRatio: Float) {
        if (ratio == widthHeightRatio) return
        ratio = widthHeightRatio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Resizes at any mismatch, where media3 skips differences under 1%; media3's FIXED_WIDTH
        // (1) and FIXED_HEIGHT (2) modes act as FIT here.
        if (ratio <= 0f || resizeMode == RESIZE_MODE_FILL || measuredWidth == 0 || measuredHeight == 0) return
        var width = measuredWidth
        var height = measuredHeight
        val wider = ratio > width.toFloat() / height
        if (wider == (resizeMode == RESIZE_MODE_ZOOM)) width = (height * ratio).toInt() else height = (width / ratio).toInt()
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_FILL = 3
        const val RESIZE_MODE_ZOOM = 4
    }
}
