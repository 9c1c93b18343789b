// Stands for obfuscated material icon getters (H1.j_2): movie and close, from material-icons.
package H1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.ui.graphics.vector.ImageVector

object j_2 {
    fun z(): ImageVector = Icons.Rounded.Movie
    fun u(): ImageVector = Icons.Rounded.Close
}
