// Stands for androidx.activity.compose.setContent: composes the content into a headless ImageComposeScene the size of the activity's display, kept as ComponentActivity.composeScene.
package androidx.activity.compose

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalComposeUiApi::class)
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // Only LocalContext and LocalConfiguration are provided here, unlike androidx, whose
    // ComposeView also provides LocalView and other locals.
    val body: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalConfiguration provides resources.configuration,
            content = content,
        )
    }
    val existing = composeScene
    if (existing != null) {
        existing.setContent(body)
        return
    }
    val metrics = resources.displayMetrics
    val configuration = resources.configuration
    composeScene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, configuration.fontScale),
        layoutDirection = if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
        // Effects and Compose's coroutines run on the main looper (and its clock) like on Android.
        coroutineContext = Dispatchers.Main,
        content = body,
    )
}
