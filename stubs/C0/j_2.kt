// Stands for obfuscated ContentScale constants (C0.j_2): a = ContentScale.Crop.
package C0

import androidx.compose.ui.layout.ContentScale

object j_2 {
    val a: ContentScale = ContentScale.Crop
}
