// Stands for an obfuscated Color companion constant the subtitle files use: c = the saved-word colour on coloured subtitles.
package androidx.compose.ui.graphics

val Color.Companion.c: Color get() = Color(0xFFF2B84B)
