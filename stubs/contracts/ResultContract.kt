// Facade: androidx.activity's ActivityResultContracts by the kind numbers the app uses (1 OpenDocument, 2 RequestMultiplePermissions).
package contracts

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

@Suppress("UNCHECKED_CAST")
fun ResultContract(kind: Int): ActivityResultContract<Any?, Any?> = when (kind) {
    1 -> ActivityResultContracts.OpenDocument()
    else -> ActivityResultContracts.RequestMultiplePermissions()
} as ActivityResultContract<Any?, Any?>
