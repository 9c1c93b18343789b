/*
 * Writes state into a Bundle for the saved-state registry; kind 0 reads a CaptionListener, 1 a
 * SaveableRegistry, and any other value a ResultActivity. source must be of the type that kind
 * picks, or the cast throws.
 */
package app.state

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry
import app.ui.ResultActivity
import compose.saveable.SaveableRegistry

// Saves one of several kinds of state; [kind] selects how [source] is written to the bundle.
class StateSaver(
    val kind: Int,
    val source: Any,
) : SavedStateRegistry.SavedStateProvider {
    override fun saveState(): Bundle =
        when (kind) {
            0 ->
                with(source as CaptionListener) {
                    controls.toMap().forEach { (label, control) -> put(label, control.value) }
                    providers.toMap().forEach { (label, provider) -> put(label, provider.saveState()) }
                    // Controls' values and providers' saved states go through put first; the
                    // returned bundle is then built from the pairs in extras.
                    bundleOf(*extras.map { it.key to it.value }.toTypedArray())
                }
            1 ->
                (source as SaveableRegistry).performSave().let { saved ->
                    Bundle().apply {
                        // A list that is already an ArrayList is stored as is; any other list is
                        // copied into a new one.
                        saved.forEach { (name, entries) ->
                            putParcelableArrayList(
                                name,
                                entries as? ArrayList<Parcelable> ?: ArrayList(entries as List<Parcelable>),
                            )
                        }
                    }
                }
            else ->
                with(source as ResultActivity) {
                    Bundle().apply {
                        with(registry) {
                            // Codes and keys come from the same map's views, so both lists share
                            // one order.
                            putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", ArrayList(keyToCode.values))
                            putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", ArrayList(keyToCode.keys))
                            putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", ArrayList(launchedKeys))
                            putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", Bundle(pendingResult))
                        }
                    }
                }
        }
}
