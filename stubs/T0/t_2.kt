// Stands for obfuscated FontWeight constants (T0.t_2): p = a heavier weight, here FontWeight.Bold.
package T0

import androidx.compose.ui.text.font.FontWeight

object t_2 {
    val p: FontWeight = FontWeight.Bold
}
