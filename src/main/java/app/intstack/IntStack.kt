/*
 * Keeps a stack of ints in a plain array that doubles in size when a write would reach its end. It
 * also treats each run of three ints as a record: pushTriple appends one, swapRecords exchanges
 * two records by offset, and sortRange quicksorts them in place.
 */
package app.intstack

@PublishedApi
internal class IntStack(capacity: Int = 10) {
    var data: IntArray = IntArray(capacity)
    var size: Int = 0

    fun push(value: Int) {
        if (size >= data.size) data = data.copyOf(data.size * 2)
        data[size++] = value
    }

    fun pushQuad(a: Int, b: Int, c: Int, d: Int) {
        val base = size
        // Grows even when the four values would exactly fill the array, and it doubles the array
        // only once.
        if (base + 4 >= data.size) data = data.copyOf(data.size * 2)
        data[base] = a
        data[base + 1] = b
        data[base + 2] = c
        data[base + 3] = d
        size = base + 4
    }

    // Stores a and b shifted by c, followed by c itself.
    fun pushTriple(a: Int, b: Int, c: Int) {
        val base = size
        if (base + 3 >= data.size) data = data.copyOf(data.size * 2)
        data[base] = a + c
        data[base + 1] = b + c
        data[base + 2] = c
        size = base + 3
    }

    fun pop(): Int {
        size -= 1
        return data[size]
    }

    fun peekOr(default: Int): Int {
        val top = size - 1
        return if (top >= 0) data[top] else default
    }

    fun swapRecords(a: Int, b: Int) {
        val arr = data
        var t = arr[a]; arr[a] = arr[b]; arr[b] = t
        t = arr[a + 1]; arr[a + 1] = arr[b + 1]; arr[b + 1] = t
        t = arr[a + 2]; arr[a + 2] = arr[b + 2]; arr[b + 2] = t
    }

    // Quicksorts three-int records between lo and hi by first, then second value.
    fun sortRange(lo: Int, hi: Int) {
        // lo and hi are the start offsets of the first and last record, both inclusive, and the
        // record at hi is the pivot.
        if (lo >= hi) return
        var i = lo - 3
        var j = lo
        while (j < hi) {
            val arr = data
            val aOff = arr[j]
            val aIdx = arr[j + 1]
            val bOff = arr[hi]
            if (aOff < bOff || (aOff == bOff && aIdx <= arr[hi + 1])) { i += 3; swapRecords(i, j) }
            j += 3
        }
        // Example with first values 5, 2, 4 at offsets 0, 3, 6: only 2 moves left (i becomes 0),
        // then the pivot swaps to offset 3, giving 2, 4, 5.
        swapRecords(i + 3, hi)
        sortRange(lo, i)
        sortRange(i + 6, hi)
    }
}
