// Stands for an obfuscated Compose Color companion (m0.r_2) the icon builders use: b = Color.Black, the icon fill.
package m0

import androidx.compose.ui.graphics.Color

object r_2 {
    val b: Color = Color.Black
}
