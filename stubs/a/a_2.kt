// Stands for obfuscated material icon getters (a.a_2): link, search and person, from material-icons.
package a

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector

object a_2 {
    fun y(): ImageVector = Icons.Rounded.Link
    fun A(): ImageVector = Icons.Rounded.Search
    fun z(): ImageVector = Icons.Rounded.Person
}
