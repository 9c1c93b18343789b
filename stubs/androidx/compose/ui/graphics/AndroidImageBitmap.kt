// Stands for androidx.compose.ui.graphics.asImageBitmap on android.graphics.Bitmap: its ARGB pixels copied into a Skia bitmap.
package androidx.compose.ui.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    // The pixels are copied, so later changes to the Bitmap are not shown, unlike androidx, which
    // wraps the Bitmap itself.
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // An ARGB int stored little-endian is the byte order B, G, R, A of BGRA_8888.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes.array())
    skia.setImmutable()
    return skia.asComposeImageBitmap()
}
