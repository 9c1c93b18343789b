// Stands for obfuscated FontWeight companion constants the subtitle files use: o = a medium weight, p = a heavier one (as T0.t_2.p).
package androidx.compose.ui.text.font

val FontWeight.Companion.o: FontWeight get() = FontWeight.Medium

val FontWeight.Companion.p: FontWeight get() = FontWeight.Bold
