// Stand-in for media3's androidx.media3.common.text.Cue: the text of a subtitle cue.
package androidx.media3.common.text

class Cue private constructor(@JvmField val text: CharSequence?) {

    class Builder {
        private var text: CharSequence? = null

        fun setText(text: CharSequence?) = apply { this.text = text }
        fun build() = Cue(text)
    }
}
