/*
 * Bridges a lazy list's interval data to composition. renderItem emits one keyed item whose body
 * is an ItemContent lambda. invoke and getItemSlot both turn a global index into an interval-local
 * one by subtracting the start field a of the interval that intervalList.f returns. invoke then
 * calls that interval's type function. getItemSlot works out the item key.
 */
package app.ui.login

import A3.E_2
import L2.G_2
import T.t_2
import T.v0_2

class LazyItems(
    val lookup: PackStatus,
    val itemProvider: BrightnessIndicatorLevel,
    val callback: CaptionEngine,
    val intervals: G_2
) {
    fun renderItem(index: Int, key: Any?, composer: T.o_2, changed: Int) {
        val impl = composer as t_2
        impl.X(-462424778)
        // The caller's changed bits are ORed with one of two bit values for each of index, key and
        // this, picked by what the composer reports for that argument.
        val flags = (if (impl.d(index)) 4 else 2) or changed or (if (impl.h(key)) 32 else 16) or (if (impl.f(this)) 256 else 128)
        if (impl.O(flags and 1, (flags and 0x93) != 146)) {
            y.t_2.b(key, index, lookup.pinnedList, b0.j_2.d(-824725566, ItemContent(this, index), impl), impl,
                ((flags shr 3) and 0xe) or 0xc00 or ((flags shl 3) and 0x70))
        } else {
            impl.R()
        }
        // When a restart scope exists, its d field gets an E_2 holding the same index, key and
        // changed value.
        val restartScope: v0_2? = impl.s()
        if (restartScope != null) {
            restartScope.d = E_2(this, index, key, changed)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun invoke(index: Int): Any? {
        val interval = itemProvider.intervalList.f(index)
        // Example: if the interval has a = 20, index 23 becomes local index 3.
        val localIndex = index - interval.a
        return (interval.c.type as W3.b_2<Int, Any?>).invoke(localIndex)
    }

    fun castAndExecute(): Int = itemProvider.intervalList.k

    // Cached key if in range, else the interval's key factory, else a default index key
    @Suppress("UNCHECKED_CAST")
    fun getItemSlot(index: Int): Any {
        val keyMap = intervals
        val keys = keyMap.m as Array<Any?>
        // Example: with k = 10 and five cached keys, index 12 reads keys[2], while index 9 or 15
        // falls outside the range.
        val offset = index - keyMap.k
        var item: Any? = if (offset >= 0 && offset < keys.size) {
            keys[offset]
        } else {
            null
        }
        if (item == null) {
            val interval = itemProvider.intervalList.f(index)
            val localIndex = index - interval.a
            val keyFactory = interval.c.key as W3.b_2<Int, Any?>?
            if (keyFactory != null) {
                val found = keyFactory.invoke(localIndex)
                if (found != null) {
                    return found
                }
            }
            item = y.g_2(index)
        }
        return item
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LazyItems) {
            return false
        }
        // Only itemProvider takes part, so instances that differ in lookup, callback or intervals
        // still compare equal; hashCode matches this.
        val otherProvider = other.itemProvider
        return this.itemProvider == otherProvider
    }

    override fun hashCode(): Int = itemProvider.hashCode()
}
