/*
 * Snaps the first animatable to 1 when phase is positive, otherwise the second, then eases it to 0
 * over 450 ms.
 */
package app.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween

suspend fun pulse(phase: Int, first: Animatable<Float, *>, second: Animatable<Float, *>) {
    val anim = if (phase > 0) first else second
    anim.snapTo(1f)
    anim.animateTo(0f, tween(450))
}
