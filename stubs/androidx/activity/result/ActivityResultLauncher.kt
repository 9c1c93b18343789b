// Stands for androidx.activity.result.ActivityResultLauncher: starts the contract that ComponentActivity.registerForActivityResult registered.
package androidx.activity.result

/**
 * There is no unregister or getContract here, unlike androidx.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
