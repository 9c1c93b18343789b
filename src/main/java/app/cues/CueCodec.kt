/*
 * Encodes cues into the cache text format and decodes one line back. Backslash is escaped first,
 * so running decodeLine on each line of encode's output gives back every cue's times and text.
 */
package app.cues

import app.matroska.Cue

/**
 * The line format of the cue cache files: one cue a line, start and end in milliseconds and the
 * text, separated by tabs; a backslash, newline or tab inside the text is escaped.
 */
object CueCodec {

    fun encode(cues: List<Cue>): String =
        cues.joinToString("\n") { "${it.startMs}\t${it.endMs}\t" + it.text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t") }

    /** Null for a line that is not a cue (blank or damaged). */
    fun decodeLine(line: String): Cue? {
        // The limit keeps any later tab inside the text part instead of splitting it off.
        val parts = line.split('\t', limit = 3)
        if (parts.size < 3) return null
        val start = parts[0].toLongOrNull() ?: return null
        val end = parts[1].toLongOrNull() ?: return null
        val text = StringBuilder()
        var i = 0
        while (i < parts[2].length) {
            val c = parts[2][i++]
            // A backslash that ends the line has nothing after it to escape, so it is kept as is.
            if (c != '\\' || i >= parts[2].length) { text.append(c); continue }
            when (val next = parts[2][i++]) {
                'n' -> text.append('\n')
                't' -> text.append('\t')
                else -> text.append(next)
            }
        }
        return Cue(start, end, text.toString())
    }
}
