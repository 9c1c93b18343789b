/*
 * Stands in for several one-argument lambdas, with caseId choosing the body that invoke runs on
 * p1. Case 1 reads sizes from the target, builds a styled value through B.p0_2.i, passes it to
 * rowHeight.a with Vertical orientation and places the result above its position by the rounded
 * rowHeight.a.g(). Case 2 runs only when key.e equals flags, the cache is key.f and p1 is a T.z_2.
 * It then walks the hash set and, for each occupied entry whose stored int differs from flags,
 * reports the element and removes it. The else case places scope at a negative offset clamped to
 * flags, on one axis picked by state.y.
 */
package app.captions

import android.util.Log

/** Several one-argument lambdas merged into one class; [caseId] selects the body that runs. */
class CaptionStateLambda(val flags: Int, val caseId: Int, val target: Any?, val payload: Any?) : Function1<Any?, Unit> {

    constructor(target: B.q1_2, payload: C0.b0_2, flags: Int) : this(flags, 1, target, payload)

    override fun invoke(p1: Any?) { when (caseId) {
    1 -> { val indicator = target as B.q1_2
            val positionOnScreen = payload as C0.b0_2
            val result = p1 as C0.a0_2
            val size = indicator.b
            val rowHeight = indicator.a
            val padding = indicator.c
            val layout = indicator.d.invoke() as B.f1_2?
            val styled = B.p0_2.i(result,
                size, padding, layout?.a, false, positionOnScreen.j)
            rowHeight.a(app.login.W_2.Vertical, styled, flags, positionOnScreen.k)
            C0.a0_2.i(result, positionOnScreen, 0, Math.round(-rowHeight.a.g())) }
    2 -> { val key = target as T.v0_2
            val cache = payload as l.z_2
            val result = p1 as T.v_2
             if (key.e == flags && cache == key.f && result is T.z_2) {
                // Walk the set's control bytes group by group; full slots hold elements.
                val metadata = cache.a
                // With fewer than two metadata words, lastGroup is negative and nothing is walked.
                val lastGroup = metadata.size - 2
                if (lastGroup >= 0) {
                    var group = 0
                    while (true) {
                        var slots = metadata[group]
                        // Groups that fail this test are skipped without reading their slots.
                        if ((slots.inv() shl 7 and slots and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            // Gives 8 slots for groups before the last and 7 for the last.
                            // Example: lastGroup 2, group 0: (-2).inv() is 1, and 1 ushr 31 is 0,
                            // giving 8. At group 2, 0.inv() is -1, and -1 ushr 31 is 1, giving 7.
                            val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                            for (slot in 0 until slotCount) {
                                // A slot counts as full when its low control byte is below 128.
                                if ((slots and 0xffL) < 128L) {
                                    val index = (group shl 3) + slot
                                    val element = cache.b[index]
                                    // Entries whose stored value differs from the current flags
                                    // are treated as stale.
                                    val stale = cache.c[index] != flags
                                    if (stale) {
                                        val observed = result.p
                                        android.support.v4.media.session.b_2.x(observed, element, key)
                                        if (element is T.F_2) {
                                            if (!observed.c(element)) {
                                                android.support.v4.media.session.b_2.z(result.s, element)
                                            }
                                            key.g?.k(element)
                                        }
                                    }
                                    if (stale) {
                                        // Removal comes after the reporting calls, so those calls
                                        // still see the element in the set.
                                        cache.g(index)
                                    }
                                }
                                slots = slots shr 8
                            }
                            // Only the last group has fewer than 8 slots, so finishing it ends the
                            // walk.
                            if (slotCount != 8) {
                                break
                            }
                        }
                        if (group == lastGroup) {
                            break
                        }
                        group++
                    }
                }
            } }
    else -> { val state = target as q.i0_2
            val gate = payload as C0.b0_2
            val scope = p1 as C0.a0_2
            val drained = state.x.a.g()
            val toWrite = if (drained < 0) 0 else drained
            val scheduled = flags
            // Clamps the amount to the range 0 to flags and negates it. Example: drained 30 and
            // flags 20 give -20; drained -5 gives 0.
            val property3 = -(if (toWrite > scheduled) scheduled else toWrite)
            val reversed = state.y
            val offsetX = if (reversed) 0 else property3
            val offsetY = if (!reversed) 0 else property3
            // scope.j is true only while C0.a0_2.j runs.
            scope.j = true
            C0.a0_2.j(scope, gate, offsetX, offsetY)
            scope.j = false }
}
}
}
