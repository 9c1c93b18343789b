// Stands for obfuscated FontWeight companion constants the subtitle files use: o = a medium weight, p = a heavier one (FontWeight.Bold).
package androidx.compose.ui.text.font

val FontWeight.Companion.o: FontWeight get() = FontWeight.Medium

val FontWeight.Companion.p: FontWeight get() = FontWeight.Bold
