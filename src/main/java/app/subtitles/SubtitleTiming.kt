/*
 * Finds the playing cue by binary search over cues sorted by start that do not overlap. Each cue
 * covers the half-open range from startMs up to, but not including, endMs.
 */
package app.subtitles

import app.matroska.Cue

object SubtitleTiming {

    /** The index of the cue shown at [positionMs] (cues sorted by start), or -1 between cues. */
    fun cueIndexAt(positionMs: Long, cues: List<Cue>): Int {
        var low = 0
        var high = cues.size - 1
        while (low <= high) {
            // ushr keeps the midpoint non-negative even when low + high overflows Int.
            val mid = (low + high) ushr 1
            val cue = cues[mid]
            when {
                positionMs < cue.startMs -> high = mid - 1
                positionMs >= cue.endMs -> low = mid + 1
                else -> return mid
            }
        }
        return -1
    }
}
