/*
 * Binary min-heap of Long values with stable handles. b holds the values, c maps each heap
 * position to its handle, and d maps a handle to its position. A free handle instead holds the
 * next free handle, with e as the head of that free list and a as the element count.
 */
package d0

class i_2 {
    @JvmField
    var a = 0
    var b = LongArray(16)
    var c = IntArray(16)
    // Every handle starts free, each linked to the next.
    var d = IntArray(16) { it + 1 }
    @JvmField
    var e = 0

    // Adds a value to the min-heap and returns the handle that tracks its position.
    fun a(value: Long): Int {
        val needed = a + 1
        val values = b
        val capacity = values.size
        if (needed > capacity) {
            // Capacity doubles, so the 17th insert grows the arrays from 16 to 32.
            val newSize = capacity * 2
            val nk = LongArray(newSize)
            val nh = IntArray(newSize)
            values.copyInto(nk, 0, 0, values.size)
            c.copyInto(nh)
            b = nk
            c = nh
        }

        var i = a
        a = i + 1
        val handleCapacity = d.size
        if (e >= handleCapacity) {
            val newLinks = handleCapacity * 2
            val nl = IntArray(newLinks)
            // The new array is prefilled with j + 1 before the old links are copied over, so the
            // free chain continues from the old end: 16 leads to 17.
            for (j in nl.indices) nl[j] = j + 1
            d.copyInto(nl)
            d = nl
        }
        val slot = e
        val handles = d
        e = handles[slot]

        val heapValues = b
        heapValues[i] = value
        c[i] = slot
        handles[slot] = i

        while (i > 0) {
            // Equals (i - 1) / 2, so position 5 has parent 2.
            val parent = (i + 1 shr 1) - 1
            if (heapValues[parent] <= value) break
            b(parent, i)
            i = parent
        }
        return slot
    }

    fun b(i: Int, j: Int) {
        val k = b; k[i] = k[j].also { k[j] = k[i] }
        val s = c; s[i] = s[j].also { s[j] = s[i] }
        // After the swap, the handle table is updated so each handle points at its new position.
        val l = d; l[s[i]] = i; l[s[j]] = j
    }
}
