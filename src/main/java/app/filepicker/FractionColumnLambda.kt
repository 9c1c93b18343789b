/*
 * Acts as a two-argument composable function value whose behavior is fixed at construction by
 * caseIndex. The one-argument constructor selects case 0, which draws a track at width fraction
 * 1.0 and height 3 in the progressColors track color, with a fill inside it whose width fraction
 * is fraction clamped into 0..1. The two-argument constructor selects case 1, which hands fraction
 * to FileScreens.WatchProgressBar. Both cases cast the first argument to T.o_2 and the second to
 * Int, and return Unit.
 */
package app.filepicker

/**
 * Case 0 draws a progress bar filled to [fraction]; case 1 recomposes [FileScreens.WatchProgressBar].
 */
class FractionColumnLambda : (Any?, Any?) -> Any? {
    /**
     * Set to 0 by the one-argument constructor and 1 by the two-argument one; invoke treats any
     * nonzero value as case 1.
     */
    val caseIndex: Int
    val fraction: Float

    constructor(fraction: Float) {
        caseIndex = 0
        this.fraction = fraction
    }

    // The second argument only selects the recomposition case.
    constructor(fraction: Float, marker: Int) {
        caseIndex = 1
        this.fraction = fraction
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as T.o_2
        val changed = p2 as Int
        when (caseIndex) {
            0 -> {
                // Masks the low two bits: changed = 2 gives false, while 0, 1 or 3 give true; the
                // body runs only when t.O returns true, otherwise t.R is called.
                val z = (changed and 3) != 2
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    val modifier = f0.m_2.a
                    val padded = androidx.compose.foundation.layout.a_2.m(
                        androidx.compose.foundation.layout.c_2.b(modifier, 1.0f), 0.0f, 4f, 0.0f, 0.0f, 13,
                    )
                    val height = 3f
                    val clipped = c3.a_2.l(androidx.compose.foundation.layout.c_2.c(padded, height), A.g_2.a)
                    val colors = FileScreens.progressColors
                    val track = androidx.compose.foundation.a_2.b(colors.track, clipped)
                    val policy = v.l_2.d(f0.c_2.j, false)
                    val hash = t.T_3
                    // Folds the Long hash into an Int by XOR-ing its high half onto its low half,
                    // e.g. 0x0000000100000002 becomes 3.
                    val keyHash = (hash xor (hash ushr 32)).toInt()
                    val locals = t.l()
                    val trackModifier = f0.a_2.c(t, track)
                    val factory = E0.k.b
                    t.Z()
                    if (t.S) {
                        t.k(factory)
                    } else {
                        t.j0()
                    }
                    T.b_2.y(t, E0.k.f, policy)
                    T.b_2.y(t, E0.k.e, locals)
                    val setKeyHash = E0.k.g
                    // V2.b_2.H runs only when t.S is set or the value from t.L() differs from
                    // keyHash.
                    if (t.S || t.L() != keyHash) {
                        V2.b_2.H(keyHash, t, keyHash, setKeyHash)
                    }
                    T.b_2.y(t, E0.k.d, trackModifier)
                    // Only the fill is clamped, so fraction 1.4 gives a full-width fill and -0.2 a
                    // zero-width one, while the track stays at 1.0.
                    val fill = androidx.compose.foundation.layout.c_2.c(
                        androidx.compose.foundation.layout.c_2.b(modifier, fraction.coerceIn(0.0f, 1.0f)), height,
                    )
                    v.l_2.a(androidx.compose.foundation.a_2.b(colors.fill, fill), t, 0)
                    t.p(true)
                } else {
                    t.R()
                }
            }
            else -> {
                // The incoming changed value is ignored. WatchProgressBar always receives T.b_2.B(1).
                val updatedChanged = T.b_2.B(1)
                FileScreens.WatchProgressBar(fraction, composer, updatedChanged)
            }
        }
        return Unit
    }
}
