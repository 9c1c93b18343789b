/*
 * Converts subtitle text in ASS/SSA or SRT form into lists of Cue holding start and end
 * milliseconds plus text. Both parsers normalise line endings, then walk the lines once. They
 * share parseTimestamp, and any line whose times don't parse is dropped. The ASS path tracks the
 * current section and column layout across lines and filters each dialogue line through
 * isNonDialogueStyle.
 */
package app.matroska

import java.util.regex.Pattern

object SubtitleParser {
    val assTagPattern = "".toRegex()

    val timestampLinePattern = "".toRegex()

    val blankLinePattern = "".toRegex()

    val syncStartPattern = Regex("<SYNC\\s+Start\\s*=\\s*\"?(\\d+)\"?[^>]*>", RegexOption.IGNORE_CASE)

    /** Parses `[h:]m:s[.fraction]` (comma or dot) to milliseconds; null when malformed. */
    fun parseTimestamp(value: String): Long? {
        // For "01:02:03,45", the comma becomes a dot, giving seconds 3, fraction "45" as 450 ms,
        // minutes 2 and hours 1. That yields ((60+2)*60+3)*1000+450 = 3723450. "2:03.5" has no
        // hour part and gives 123500.
        val parts = value.trim().replace(',', '.').split(':')
        if (parts.size !in 2..3) return null
        val secondParts = parts.last().split('.')
        val seconds = secondParts[0].toLongOrNull() ?: return null
        val fraction = secondParts.getOrNull(1).orEmpty()
        // The fraction is scaled by its digit count: one digit is tenths and two are hundredths.
        // Longer fractions are cut to milliseconds, so "1234" becomes 123.
        val millis = when (fraction.length) {
            0 -> 0L
            1 -> fraction.toLong() * 100
            2 -> fraction.toLong() * 10
            else -> fraction.take(3).toLong()
        }
        val minutes = parts[parts.size - 2].toLongOrNull() ?: return null
        val hours = if (parts.size == 3) parts[0].toLongOrNull() ?: return null else 0L
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis
    }

    /**
     * Unlike parseTimestamp, this expects the parts already split and numeric. ("1","02","03","5")
     * gives (3+(2+60)*60)*1000+500 = 3723500.
     */
    fun toMillis(hours: String, minutes: String, seconds: String, fraction: String): Long {
        val millis = when (fraction.length) {
            1 -> fraction.toLong() * 100
            2 -> fraction.toLong() * 10
            else -> fraction.take(3).toLong()
        }
        val hourValue = hours.toLong()
        val minuteTotal = (minutes.toLong() + hourValue * 60) * 60
        return (seconds.toLong() + minuteTotal) * 1000 + millis
    }

    /** True for lines that are not spoken dialogue (signs, karaoke, titles, songs, ...). */
    fun isNonDialogueStyle(style: String, body: String): Boolean {
        // Styles whose lowercased name contains sign, karaoke, title or song, or equals either of
        // two fixed names, are non-dialogue outright. Any other style falls through to a pattern
        // test on the body.
        val lower = style.lowercase()
        if (!lower.contains("sign") && !lower.contains("karaoke") && !lower.contains("title") &&
            lower != "" && lower != "" && !lower.contains("song")
        ) {
            val pattern = Pattern.compile("")
            return pattern.matcher(body).find()
        }
        return true
    }

    /** Parse the `[Events]` section of an ASS/SSA script into cues, skipping
     *  non-dialogue lines. */
    fun parseAssEvents(assText: String): ArrayList<Cue> {
        val cues = ArrayList<Cue>()
        val lines = assText.replace("\r\n", "\n").split('\n')
        var inEvents = false
        var fields: List<String>? = null
        for (raw in lines) {
            val line = raw.trim()
            // Every bracketed header resets the flag, and only "[Events]" turns it on. This means
            // Format and Dialogue lines in other sections are ignored.
            if (line.startsWith("[")) {
                inEvents = line.equals("[Events]", ignoreCase = true)
                continue
            }
            if (!inEvents) continue
            if (line.startsWith("Format:", ignoreCase = true)) {
                // Column names are lowercased so that the indexOf lookups below find "start",
                // "end", "style" and "text" whatever their case.
                fields = line.substringAfter(':').split(',').map { it.trim().lowercase() }
                continue
            }
            if (!line.startsWith("Dialogue:", ignoreCase = true)) continue
            // The standard column order is used when no Format line came before the dialogue.
            val cols = fields ?: listOf("layer", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text")
            // Limiting the split to the column count keeps commas inside the last (text) column.
            // With ten columns, "…,Hi, there" stays one text value.
            val values = line.substringAfter(':').split(',', limit = cols.size)
            if (values.size < cols.size) continue
            val startMs = parseTimestamp(values[cols.indexOf("start")].trim()) ?: continue
            val endMs = parseTimestamp(values[cols.indexOf("end")].trim()) ?: continue
            val style = values.getOrNull(cols.indexOf("style"))?.trim().orEmpty()
            // If the layout has no "text" column, the last value is taken as the text.
            val text = values[cols.indexOf("text").takeIf { it >= 0 } ?: values.size - 1]
            if (isNonDialogueStyle(style, text)) continue
            cues += Cue(startMs, endMs, text)
        }
        return cues
    }

    /** SRT: blocks separated by blank lines, each `index / start --> end / text...` (text
     *  may span lines). */
    fun parseSrtCues(srtText: String): ArrayList<Cue> {
        val cues = ArrayList<Cue>()
        // Both CRLF and lone CR are turned into LF, so blocks split the same way on any platform.
        val lines = srtText.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        var i = 0
        while (i < lines.size) {
            // Index numbers and stray lines fail the search and are skipped one by one in the else
            // branch.
            val m = timestampLinePattern.find(lines[i])
            if (m != null) {
                val startMs = parseTimestamp(m.groupValues[1])
                val endMs = parseTimestamp(m.groupValues[2])
                i++
                val text = ArrayList<String>()
                // Text ends at a blank line or a line that fully matches the timestamp pattern, so
                // a block missing its blank separator still stops at the next cue.
                while (i < lines.size && !lines[i].isBlank() && !timestampLinePattern.matches(lines[i])) {
                    text += lines[i]
                    i++
                }
                // When a timestamp fails to parse, the cue is dropped, but its text lines have
                // already been consumed.
                if (startMs != null && endMs != null) cues += Cue(startMs, endMs, text.joinToString("\n"))
            } else {
                i++
            }
        }
        return cues
    }
}
