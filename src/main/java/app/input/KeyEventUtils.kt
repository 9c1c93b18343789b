package app.input

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.ui.graphics.vector.ImageVector

/** Player icons NavigationButtons reads: the repeat icon and the skip-next icon it builds once. */
object KeyEventUtils {
    var skipNextIcon: ImageVector? = null

    fun repeatIcon(): ImageVector = Icons.Rounded.Repeat
}
