// Facade: Compose's Density under the obfuscated name ChatTextLayout uses; M(n) is n dp rounded to pixels (roundToPx).
package b1

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

typealias c_2 = Density

fun Density.M(dp: Int): Int = dp.dp.roundToPx()
