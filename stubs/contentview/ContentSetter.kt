// Facade: androidx.activity.compose's setContent for a compiled composable lambda.
package contentview

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda

object ContentSetter {
    @JvmStatic
    fun set(activity: ComponentActivity, content: ComposableLambda) = activity.setContent { content(currentComposer, 0) }
}
