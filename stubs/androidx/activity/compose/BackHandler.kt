// Stands for androidx.activity.compose.BackHandler: while composed and enabled, back presses on the LocalContext activity call onBack.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember {
        object : OnBackPressedCallback(enabled) {
            override fun handleOnBackPressed() = currentOnBack.value()
        }
    }
    SideEffect { callback.isEnabled = enabled }
    val activity = LocalContext.current as ComponentActivity
    DisposableEffect(activity) {
        // The callback is added without a lifecycle owner, so it also runs while the activity is
        // stopped, unlike androidx, which runs it only while STARTED.
        activity.onBackPressedDispatcher.addCallback(callback)
        onDispose { callback.remove() }
    }
}
