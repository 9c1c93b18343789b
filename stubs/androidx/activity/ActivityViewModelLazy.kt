// Stands for androidx.activity.viewModels: the activity's view model, made once per ViewModelStore by its (Application) or no-argument constructor.
package androidx.activity

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> =
    lazy(LazyThreadSafetyMode.NONE) { viewModelOf(this, VM::class) }

fun <VM : ViewModel> viewModelOf(activity: ComponentActivity, type: KClass<VM>): VM {
    val factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            val cls = modelClass.java
            // Only an (Application) or no-argument constructor is tried here, unlike the androidx
            // default factory, which also accepts a SavedStateHandle parameter.
            val withApp = cls.constructors.firstOrNull {
                it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(Application::class.java)
            }
            @Suppress("UNCHECKED_CAST")
            return (withApp?.newInstance(activity.application) ?: cls.getConstructor().newInstance()) as T
        }
    }
    return ViewModelProvider.create(activity, factory).get(type)
}
