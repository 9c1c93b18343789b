// Stands for an obfuscated Compose Alignment companion (f0.c_2) NavigationButtons uses: t = Alignment.CenterVertically.
package f0

import androidx.compose.ui.Alignment

object c_2 {
    val t: Alignment.Vertical = Alignment.CenterVertically
}
