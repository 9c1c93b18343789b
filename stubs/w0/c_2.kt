// Stands for an obfuscated material icon getter (w0.c_2): open file, from material-icons.
package w0

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.ui.graphics.vector.ImageVector

object c_2 {
    fun w(): ImageVector = Icons.Rounded.FileOpen
}
