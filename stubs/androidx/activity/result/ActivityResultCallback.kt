// Stands for androidx.activity.result.ActivityResultCallback: receives the parsed result of a launched contract.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
