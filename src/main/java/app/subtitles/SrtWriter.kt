// The app's SRT writer.
package app.subtitles

import app.matroska.Cue

/** [cues] as numbered SRT blocks, each time shifted by [offsetMs] (player time = cue time + offset), never below 0. */
fun srtText(offsetMs: Long, cues: List<*>): String = buildString {
    // Items that are not Cue are dropped before numbering, so block numbers stay consecutive from
    // 1.
    cues.filterIsInstance<Cue>().forEachIndexed { i, cue ->
        append(i + 1).append('\n')
        append(srtTime(cue.startMs + offsetMs)).append(" --> ").append(srtTime(cue.endMs + offsetMs)).append('\n')
        append(cue.text).append("\n\n")
    }
}

private fun srtTime(ms: Long): String {
    val t = ms.coerceAtLeast(0L)
    // Hours do not wrap at 24. For example, 3 723 004 ms gives 01:02:03,004.
    return "%02d:%02d:%02d,%03d".format(t / 3_600_000, t / 60_000 % 60, t / 1000 % 60, t % 1000)
}
