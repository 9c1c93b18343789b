package app.selection

import android.util.SparseBooleanArray
import b4.e_2

/**
 * Builds a [Selection] by adding indices one at a time.
 *
 * Not thread-safe. Call [build] exactly once when finished.
 */
@Suppress("MemberVisibilityCanBePrivate")
class SelectionBuilder {

    private val selected = SparseBooleanArray()
    private var isBuilt: Boolean = false

    /** Marks [flatIndex] as selected. */
    fun add(flatIndex: Int) {
        e_2.u(!isBuilt)
        // append() is cheapest when indices arrive in ascending order. Out-of-order indices are
        // still stored, just more slowly.
        selected.append(flatIndex, true)
    }

    /**
     * Freezes the builder and returns a [Selection].
     */
    fun build(): Selection {
        e_2.u(!isBuilt)
        // Set before returning, so any later add() or build() sees the frozen state.
        isBuilt = true
        return Selection(selected)
    }
}
