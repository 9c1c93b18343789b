// Facade: androidx.activity's enableEdgeToEdge() under the name the app uses.
package activity

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge

object EdgeToEdge {
    @JvmStatic
    fun enable(activity: ComponentActivity) = activity.enableEdgeToEdge()
}
