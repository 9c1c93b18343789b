/*
 * Animates target to 1.0F when kind is 0, otherwise to 0.0F, each with its own animation spec.
 */
package app.dictionary

class AnimationLambda(val target: o.c_2, val kind: Int) : suspend (g4.y_2) -> Unit {
	override suspend fun invoke(scope: g4.y_2) {
		when (kind) {
			0 -> {
				o.c_2.c(target, 1.0F, o.d_2.n(320, o.v_2.b, 2), null, 12)
			}
			else -> {
				o.c_2.c(target, 0.0F, o.d_2.n(180, null, 6), null, 12)
			}
		}
	}
}
