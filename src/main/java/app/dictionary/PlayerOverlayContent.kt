/*
 * Runs its body only when impl.O allows it and otherwise calls impl.R. The body builds one layout
 * node around the chosen icon, then adds two overlay layers sharing size 14.
 */
package app.dictionary

import androidx.compose.runtime.Composer
import app.compose.ComposeOutlines
import app.icons.OverlayIcon

/**
 * Compose content: a layout node holding the overlay icon, followed by two overlay layers.
 */
class PlayerOverlayContent(private val useAltIcon: Boolean) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // False only when the low two bits of changed equal 2; for example, changed 6 gives 6 and
        // 3 = 2, so the result is false.
        val parametersChanged = (changed and 3) != 2
        val flags = changed and 1
        val impl = composer as T.t_2
        if (impl.O(flags, parametersChanged)) {
            val modifier = androidx.compose.foundation.layout.c_2.b(f0.m_2.a, 1.0f)
            val measurePolicy = v.l_2.d(f0.c_2.n, false)
            val keyHash = impl.T_3
            // Folds the 64-bit key into an Int by xoring its high half into its low half; for
            // example, 0x1_00000002 gives 3.
            val hash = (keyHash xor (keyHash ushr 32)).toInt()
            val locals = impl.l()
            val materialized = f0.a_2.c(impl, modifier)
            val factory = E0.k.b
            impl.Z()
            if (impl.S) impl.k(factory) else impl.j0()
            T.b_2.y(impl, E0.k.f, measurePolicy)
            T.b_2.y(impl, E0.k.e, locals)
            val setHash = E0.k.g
            // Writes the composite key hash when impl.S is set or when the value from impl.L()
            // differs from it.
            if (impl.S || impl.L() != hash) ComposeOutlines.setCompositeKeyHash(hash, impl, hash, setHash)
            T.b_2.y(impl, E0.k.d, materialized)
            MoodAnimationKt.bubbleComposable(if (useAltIcon) OverlayIcon.ALT else OverlayIcon.DEFAULT, null, impl, 0)
            impl.p(true)
            val size = 14f
            OverlayLayerKt.overlayLayer(0.92f, size, impl, 54)
            OverlayLayerKt.overlayLayer(0.7f, size, impl, 54)
        } else {
            impl.R()
        }
    }
}
