/*
 * One subtitle cue: start and end in milliseconds, plus text.
 */
package app.matroska

data class Cue(val startMs: Long, val endMs: Long, val text: String)
