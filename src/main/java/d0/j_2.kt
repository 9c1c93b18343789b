/*
 * Coroutine state machine that passes every id from the set p to scope.b(this, id), suspending
 * after each one. The fields carry the position across suspensions: o holds the scope, k and m the
 * id array and its length, l the last index passed, and n the stage to resume. The stages are 0 to
 * start, 1 for the array, 2 for the low word and 3 for the high word. The set's m, k, j and l
 * supply the array, the low bits, the high bits and the bound.
 */
package d0

class j_2(
    @JvmField val p: k,
    completion: N3.c_2?,
) : P3.h_2(completion), W3.d_2 {

    @JvmField
    var k: LongArray? = null
    @JvmField
    var l = 0
    @JvmField
    var m = 0
    @JvmField
    var n = 0
    @JvmField
    var o: Any? = null

    override fun create(value: Any?, completion: N3.c_2): N3.c_2 {
        // A fresh instance gets the same set, and the scope value is kept in o for the first
        // resume.
        val next = j_2(p, completion)
        next.o = value
        return next
    }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope as d4.j_2, completion as N3.c_2) as j_2).invokeSuspend(I3.p_2.a)

    // Yields one id per resume: first the ids held in the array, then each set bit of the
    // low word as bound + bit, then each set bit of the high word as bound + bit + 64.
    override fun invokeSuspend(result: Any?): Any? {
        val set = p
        val highBits = set.j
        val bound = set.l
        val lowBits = set.k
        val suspended = O3.a_2.COROUTINE_SUSPENDED
        val scope: d4.j_2
        var stage: Int
        var index: Int
        var ids: LongArray? = null
        var count = 0

        when (n) {
            0 -> {
                Y3.a_2.T(result)
                scope = o as d4.j_2
                ids = set.m
                count = ids?.size ?: 0
                stage = 1
                index = 0
            }
            1 -> {
                count = m
                // Resuming continues just after the last index passed.
                index = l + 1
                ids = k
                scope = o as d4.j_2
                Y3.a_2.T(result)
                stage = 1
            }
            2 -> {
                index = l + 1
                scope = o as d4.j_2
                Y3.a_2.T(result)
                stage = 2
            }
            3 -> {
                index = l + 1
                scope = o as d4.j_2
                Y3.a_2.T(result)
                stage = 3
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        if (stage == 1) {
            if (index < count) {
                val id = ids!![index]
                o = scope
                k = ids
                l = index
                m = count
                // All state is saved before calling scope.b, because returning suspended discards
                // the local variables.
                n = 1
                scope.b(this, id)
                return suspended
            }
            // An empty low word jumps straight to the high word, and when both words are zero the
            // coroutine finishes.
            if (lowBits == 0L) {
                if (highBits == 0L) {
                    return I3.p_2.a
                }
                stage = 3
            } else {
                stage = 2
            }
            index = 0
        }

        if (stage == 2) {
            while (index < 64) {
                // Example: lowBits 0b101 with bound 100 yields 100 and then 102. Bit 0 of highBits
                // would yield 164.
                if (((1L shl index) and lowBits) != 0L) {
                    o = scope
                    k = null
                    l = index
                    n = 2
                    scope.b(this, bound + index)
                    return suspended
                }
                index++
            }
            if (highBits == 0L) {
                return I3.p_2.a
            }
            index = 0
        }

        while (index < 64) {
            if (((1L shl index) and highBits) != 0L) {
                o = scope
                k = null
                l = index
                n = 3
                scope.b(this, bound + index + 64)
                return suspended
            }
            index++
        }
        return I3.p_2.a
    }
}
