// Stand-in for media3's androidx.media3.exoplayer.SeekParameters. The player stand-in has no key frames to snap to,
// so every seek lands exactly where asked.
package androidx.media3.exoplayer

/**
 * Takes negative tolerances, which media3's constructor rejects.
 */
class SeekParameters(@JvmField val toleranceBeforeUs: Long, @JvmField val toleranceAfterUs: Long) {
    companion object {
        @JvmField val EXACT = SeekParameters(0, 0)
        @JvmField val CLOSEST_SYNC = SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE)
        @JvmField val DEFAULT = EXACT
    }
}
