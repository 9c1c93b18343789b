/*
 * Runs one of seven bodies chosen by kind, with the composer arriving as p2 in all but the last.
 * Kinds 0, 4 and the fallback open a group with W and close it with p(false). They build values
 * kept in composer slots: each slot is read with L(), rebuilt when its inputs report a change or
 * it still holds the empty marker, and stored back with g0. Kinds 1, 2, 3 and 5 decode a changed
 * bitmask from p3 and either emit content or call R(), returning unit.
 */
package app.compose.lambdas

import android.app.RemoteAction
import android.graphics.drawable.Drawable

/** Several three-argument lambdas merged into one class; [kind] selects which body runs. */
class ContentLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : W3.e_2 {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val iconFactory = G.t_2.a
        val empty = T.n_2.a
        val unit = I3.p_2.a
        when (kind) {
            0 -> {
                val composer = p2 as T.t_2
                composer.W(1582736677)
                val density = composer.j(F0.u0_2.h) as b1.c_2
                val fontFamilyResolver = composer.j(F0.u0_2.k) as T0.i_2
                val layoutDirection = composer.j(F0.u0_2.n) as b1.m_2
                val style = captured as P0.P_2
                // Both checks always run because Kotlin's Boolean or does not short-circuit, so f
                // sees the style and d sees the direction ordinal on every pass.
                val styleChanged = composer.f(style) or composer.d(layoutDirection.ordinal)
                var resolved = composer.L()
                if (styleChanged || resolved === empty) {
                    resolved = P0.F_2.h(style, layoutDirection)
                    composer.g0(resolved)
                }
                val resolvedStyle = resolved as P0.P_2
                val fontChanged = composer.f(fontFamilyResolver) or composer.f(resolvedStyle)
                var typefaceState = composer.L()
                // Null span fields fall back before the resolver call: weight to T0.t_2.n, style
                // to 0 and synthesis to 65535, so a span with only a family set still resolves.
                if (fontChanged || typefaceState === empty) {
                    val spanStyle = resolvedStyle.a
                    val fontFamily = spanStyle.f
                    val fontWeight = spanStyle.c ?: T0.t_2.n
                    val fontStyle = spanStyle.d?.a ?: 0
                    val fontSynthesis = spanStyle.e?.a ?: 65535
                    typefaceState = (fontFamilyResolver as T0.k).b(fontFamily, fontWeight, fontStyle, fontSynthesis)
                    composer.g0(typefaceState)
                }
                val typeface = typefaceState as T.S0_2
                var cached = composer.L()
                // The holder is created only when its slot is empty; later passes change this same
                // object in place instead of replacing it.
                if (cached === empty) {
                    val value = typeface.getValue()
                    val newState = b1_2()
                    cached = newState
                    newState.a = layoutDirection
                    newState.b = density
                    newState.c = fontFamilyResolver
                    newState.d = style
                    newState.e = value
                    newState.f = L0_2.b(style, density, fontFamilyResolver)
                    composer.g0(cached)
                }
                val minSizeState = cached as b1_2
                val currentTypeface = typeface.getValue()
                // Any of the five inputs differing from the stored copy overwrites all five and
                // recomputes f with L0_2.b. The direction is compared by reference, the rest with
                // equals. UiLambda kind 0 splits f into its high and low 32 bits.
                if (layoutDirection !== minSizeState.a || density != minSizeState.b ||
                    fontFamilyResolver != minSizeState.c || resolvedStyle != minSizeState.d ||
                    currentTypeface != minSizeState.e
                ) {
                    minSizeState.a = layoutDirection
                    minSizeState.b = density
                    minSizeState.c = fontFamilyResolver
                    minSizeState.d = resolvedStyle
                    minSizeState.e = currentTypeface
                    minSizeState.f = L0_2.b(resolvedStyle, density, fontFamilyResolver)
                }
                val stateChanged = composer.h(minSizeState)
                var measure = composer.L()
                // Since the holder is changed in place, a kept measure body still reads the newest
                // f even when this block does not rebuild it.
                if (stateChanged || measure === empty) {
                    measure = UiLambda(0, minSizeState)
                    composer.g0(measure)
                }
                val result = androidx.compose.ui.layout.a_2.b(f0.m_2.a, measure as W3.e_2)
                composer.p(false)
                return result
            }
            1 -> {
                val color = (p1 as m0.r_2).a_3
                var changed = (p3 as Number).toInt()
                // When the bits under mask 6 are clear, e(color) decides them: 4 if it returns
                // true, 2 otherwise. Example: changed 0 with e false becomes 2, and 2 and 0x13 is
                // 2, not 18, so content is emitted; changed 18 skips this step and reaches R().
                if ((changed and 6) == 0) {
                    changed = changed or (if ((p2 as T.t_2).e(color)) 4 else 2)
                }
                val shouldCompose = (changed and 0x13) != 18
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    // The changed bits shifted left by 3 and masked with 0x70 form the flag passed
                    // on: changed 4 gives 32, changed 2 gives 16.
                    G.o_2.b((captured as E.d_2).c, color, composer, (changed shl 3) and 0x70)
                } else {
                    composer.R()
                }
                return unit
            }
            2 -> {
                val changed = (p3 as Number).toInt()
                // The skip path is taken only when the masked bits equal 16 exactly: changed 16
                // gives 16 and calls R(), while 17 gives 17 and emits the icon.
                val shouldCompose = (changed and 0x11) != 16
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    iconFactory.a(captured as Drawable?, composer, 48)
                } else {
                    composer.R()
                }
                return unit
            }
            3 -> {
                val changed = (p3 as Number).toInt()
                val shouldCompose = (changed and 0x11) != 16
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    iconFactory.b((captured as RemoteAction).icon, composer, 48)
                } else {
                    composer.R()
                }
                return unit
            }
            4 -> {
                val modifier = p1 as f0.p_2
                val manager = captured as M.V_2
                val composer = p2 as T.t_2
                composer.W(1980580247)
                val density = composer.j(F0.u0_2.h) as b1.c_2
                var sizeState = composer.L()
                // The size state starts from b1.l_2(0L) and is made once; the provider and the
                // size callback below both capture it, so they share one state.
                if (sizeState === empty) {
                    sizeState = T.b_2.t(b1.l_2(0L))
                    composer.g0(sizeState)
                }
                val handleSize = sizeState as T.b0_2
                val managerChanged = composer.h(manager)
                var positionProvider = composer.L()
                if (managerChanged || positionProvider === empty) {
                    positionProvider = A3.d_2(21, manager, handleSize)
                    composer.g0(positionProvider)
                }
                val position = positionProvider as Function0<*>
                val densityChanged = composer.f(density)
                var onSize = composer.L()
                if (densityChanged || onSize === empty) {
                    onSize = M.Z_2(density, handleSize, 0)
                    composer.g0(onSize)
                }
                val sizeCallback = onSize as W3.b_2
                val spec = M.H_2.a
                // Both callbacks go into one V0_2 attached to the incoming modifier, and that
                // modifier is returned instead of unit.
                val result = f0.a_2.a(modifier, V0_2(position, sizeCallback))
                composer.p(false)
                return result
            }
            5 -> {
                val changed = (p3 as Number).toInt()
                val shouldCompose = (changed and 0x11) != 16
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    (captured as W3.d_2).invoke(composer, 0)
                } else {
                    composer.R()
                }
                return unit
            }
            else -> {
                val composer = p2 as T.t_2
                composer.W(-1415685722)
                val insets = captured as v.j0_2
                val insetsChanged = composer.f(insets)
                var remembered = composer.L()
                if (insetsChanged || remembered === empty) {
                    remembered = v.N(insets)
                    composer.g0(remembered)
                }
                val result = remembered as v.N
                composer.p(false)
                return result
            }
        }
    }
}
