// Stands for androidx.compose.ui.res.painterResource(id): a bitmap drawable resource decoded and drawn at its size for the screen's density.
package androidx.compose.ui.res

import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        // Vector drawables fail this check here, unlike androidx, which returns a vector painter
        // for them.
        val bitmap = BitmapFactory.decodeResource(resources, id)
            ?: error("resource 0x${Integer.toHexString(id)} is not a bitmap drawable")
        val value = TypedValue().also { resources.getValue(id, it, true) }
        val source = if (value.density == TypedValue.DENSITY_DEFAULT) DisplayMetrics.DENSITY_DEFAULT else value.density
        val target = resources.displayMetrics.densityDpi
        val image = bitmap.asImageBitmap()
        // Android scales a drawable to the screen's density when decoding it; a decoder that did not is made up for here.
        if (bitmap.density == target || value.density == TypedValue.DENSITY_NONE || source == target) {
            BitmapPainter(image)
        } else {
            ScaledBitmapPainter(image, Size(bitmap.width * target.toFloat() / source, bitmap.height * target.toFloat() / source))
        }
    }
}

private class ScaledBitmapPainter(private val image: ImageBitmap, override val intrinsicSize: Size) : Painter() {
    override fun DrawScope.onDraw() {
        drawImage(image, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
    }
}
