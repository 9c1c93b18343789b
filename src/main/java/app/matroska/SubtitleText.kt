package app.matroska

object SubtitleText {

    private val assOverrideRegex =
        Regex("</?\\s*(i|b|u|s|font|span|c|v|ruby|rt|lang)(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

    /**
     * Up to 80 characters, so a lone "<" without a nearby ">" survives.
     */
    private val htmlTagRegex = Regex("<[^>]{1,80}>")

    private val braceTagRegex = Regex("\\{[^}]*\\}")

    private val whitespaceRegex = Regex("[ \\t\\u00A0]+")

    /** Strips ASS/SSA override blocks, markup tags and entities, and drops empty lines. */
    fun cleanText(raw: String): String {
        // ASS escapes go first, brace blocks before tags, and entities are decoded last, so a
        // decoded "&lt;b&gt;" stays as visible text.
        return raw
            .replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ")
            .replace("\r\n", "\n").replace('\r', '\n')
            .replace(braceTagRegex, "")
            .replace(assOverrideRegex, "")
            .replace(htmlTagRegex, "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
            .split('\n')
            .map { line -> line.replace(whitespaceRegex, " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    /**
     * Cleans and sorts the cues, gives cues without a valid end one (up to the next cue,
     * between 0.8 and 6 seconds), and merges repeats of the same text that follow each other.
     */
    fun adjustCues(cues: ArrayList<Cue>): ArrayList<Cue> {
        val valid = cues.asSequence().map { it.copy(text = cleanText(it.text)) }.filter { it.text.isNotEmpty() }
            .sortedBy { it.startMs }.toList()
        val out = ArrayList<Cue>(valid.size)
        for (i in valid.indices) {
            val cue = valid[i]
            // With no valid end, the next start is used, capped at 6 s, 3 s if last, at least 0.8
            // s. Start 10,000 with next 10,500 gives 10,800.
            var end = if (cue.endMs > cue.startMs) cue.endMs else {
                val next = valid.getOrNull(i + 1)?.startMs
                minOf(next ?: cue.startMs + 3_000, cue.startMs + 6_000).coerceAtLeast(cue.startMs + 800)
            }
            val last = out.lastOrNull()
            // Same text starting within 50 ms of the previous end extends that cue.
            if (last != null && last.text == cue.text && cue.startMs <= last.endMs + 50) {
                out[out.lastIndex] = last.copy(endMs = maxOf(last.endMs, end))
                continue
            }
            out += cue.copy(endMs = end)
        }
        return out
    }
}
