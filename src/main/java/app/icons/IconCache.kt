package app.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Player icons built once on first use (NavigationButtons). */
object IconCache {
    var skipPrevious: ImageVector? = null
}
