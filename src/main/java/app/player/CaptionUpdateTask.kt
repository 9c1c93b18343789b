/*
 * Listens for G1.S_2 callbacks and, when C fires with a nonzero kind, resets the owner's four
 * IntStackHolder parts in the order clear, flush, stop, release. Every other callback ignores its
 * arguments, and with kind 0 the object acts on none of them.
 */
package app.player

import androidx.lifecycle.viewModelScope
import analytics.Analytics
import app.intstack.Clearable
import app.intstack.Flushable
import app.intstack.IntStackHolder
import app.intstack.Releasable
import app.intstack.Stoppable
import app.matroska.EmbeddedTrack
import app.matroska.LanguageUtils
import app.matroska.SubtitleText
import app.matroska.SubtitleTrack
import app.media.MediaUris
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Player listener shared by two owners, chosen by [kind]:
 * kind=0: playback events of a [VideoPlayerViewModel]
 * any other kind: resets the parts of an [IntStackHolder] when [C] is called
 */
class CaptionUpdateTask(
    @JvmField val kind: Int,
    @JvmField val owner: Any
) : G1.S_2 {

    override fun C(value: G1.Q_2?) {
        // For kind 0 owner is never cast, so it may be any object; for other kinds a wrong owner
        // or part type raises ClassCastException before the later steps run.
        if (kind == 0) return
        (owner as IntStackHolder).let { (it.clearable as Clearable).clear(); (it.flushable as Flushable).flush(); (it.stoppable as Stoppable).stop(); (it.releasable as Releasable).release() }
    }

    /**
     * Errors passed here are dropped and never trigger the reset done in C.
     */
    override fun E(error: G1.N?) = Unit

    override fun b(value: Int) = Unit
    override fun c(value: Int) = Unit
    override fun e(value: G1.O?) = Unit
    override fun f(value: G1.H_2?) = Unit

    override fun h(value: Int) = Unit
    override fun j(value: Boolean) = Unit
    override fun k() = Unit
    override fun l(value: Boolean) = Unit
    override fun m(value: List<*>?) = Unit
    override fun n(value: Int, flag: Boolean) = Unit
    override fun o(value: Int, flag: Boolean) = Unit
    override fun p(value: G1.e0_2?) = Unit
    override fun q(value: Int) = Unit

    override fun s(value: G1.E_2?, reason: Int) = Unit

    override fun u(value: Boolean) = Unit
    override fun v(first: Int, second: Int) = Unit
    override fun w(value: G1.J_2?) = Unit
    override fun y(value: G1.P_2?) = Unit

}
