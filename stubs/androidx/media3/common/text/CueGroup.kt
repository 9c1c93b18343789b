// Stand-in for media3's androidx.media3.common.text.CueGroup: the cues shown at one time (the stand-in renders no text
// track, so it never sends any).
package androidx.media3.common.text

class CueGroup(cues: List<Cue>, @JvmField val presentationTimeUs: Long) {
    @JvmField val cues: List<Cue> = cues.toList()
}
