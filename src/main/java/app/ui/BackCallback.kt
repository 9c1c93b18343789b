package app.ui

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.internal.j_2

abstract class BackCallback(
    enabled: Boolean,
) {

    @JvmField
    var onEnabledChanged: j_2? = null

    /**
     * Whether this callback is currently enabled.
     */
    @JvmField
    var isEnabled: Boolean = enabled

    /**
     * A copy-on-write list can be iterated while entries are added or removed.
     */
    @JvmField
    val cancellables: CopyOnWriteArrayList<Any?> = CopyOnWriteArrayList()

    /**
     * Handles a back event passed to this callback.
     */
    abstract fun handleOnBackPressed()
}
