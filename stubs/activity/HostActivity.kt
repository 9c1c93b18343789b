// Facade: androidx.activity.ComponentActivity and its registerForActivityResult under the names the app uses.
package activity

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class HostActivity : ComponentActivity() {
    fun registerForResult(
        contract: ActivityResultContract<Any?, Any?>,
        callback: ActivityResultCallback<Any?>,
    ): ActivityResultLauncher<Any?> = registerForActivityResult(contract, callback)
}
