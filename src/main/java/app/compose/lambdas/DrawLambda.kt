/*
 * Runs one of three single-argument bodies chosen by kind, all using the captured color. Kind 0
 * returns a cached draw result built from a radius, kind 1 writes a semantics entry, and the
 * fallback draws one line.
 */
package app.compose.lambdas

/** Several single-argument lambdas merged into one class; [kind] selects which body runs. */
class DrawLambda(
    @JvmField val color: Long,
    @JvmField val kind: Int,
) : W3.b_2 {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val cacheScope = p1 as j0.c_2
                // The radius is half the float held in the high 32 bits of j.e(): if they hold
                // 40f, the radius is 20f.
                val radius = java.lang.Float.intBitsToFloat((cacheScope.j.e() shr 32).toInt()) / 2.0f
                val outline = w0.c_2.r(cacheScope, radius)
                val filter = m0.k(color, 5)
                return cacheScope.b(e_2(radius, outline, filter))
            }
            1 -> {
                val semantics = p1 as M0.j_2
                val key = M.E_2.c
                val handle = f0_2.Cursor
                val anchor = M.C_2.Middle
                semantics.j(key, M.D_2(handle, color, anchor, true))
                return I3.p_2.a
            }
            else -> {
                val drawScope = p1 as o0.d_2
                // Offsets pack x in the high and y in the low 32 bits
                val zeroBits = java.lang.Float.floatToRawIntBits(0.0f).toLong()
                val start = (java.lang.Float.floatToRawIntBits(0.0f).toLong() and 0xffffffffL) or (zeroBits shl 32)
                val widthBits = java.lang.Float.floatToRawIntBits(
                    java.lang.Float.intBitsToFloat((drawScope.e() shr 32).toInt())
                ).toLong()
                // start holds 0 in both halves. end keeps y at 0 and sets x to the float from the
                // high half of e(), so the line runs along y 0 from x 0 to that x, with stroke
                // width A(1).
                val end = (0xffffffffL and java.lang.Float.floatToRawIntBits(0.0f).toLong()) or (widthBits shl 32)
                val strokeWidth = drawScope.A(1)
                drawScope.V(color, start, end, strokeWidth)
                return I3.p_2.a
            }
        }
    }
}
