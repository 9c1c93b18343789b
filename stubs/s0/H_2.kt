// Stands for an obfuscated Compose PathFillType companion (s0.H_2) the icon builders use: a = PathFillType.NonZero.
package s0

import androidx.compose.ui.graphics.PathFillType

object H_2 {
    val a: PathFillType = PathFillType.NonZero
}
