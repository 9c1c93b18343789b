/*
 * Runs one of several small actions behind a single no-argument function object, chosen by an
 * integer tag and fed by three untyped slots that each branch casts to the types it expects.
 * Branches open the account flow from MainActivity, validate a typed URL, paste clipboard text
 * into a state, set a repeat range on the player, toggle an error flag with a timestamp, and look
 * up the current subtitle text; the rest work on short-named types. Most branches act through the
 * states or callbacks they receive and return Unit, while a few return a computed value.
 */
package app.filepicker

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import account.login.AuthManager
import app.dictionary.FoundSubtitle
import app.matroska.Cue
import app.media.MediaUris
import app.player.PlayerCoroutine
import app.player.PlayerViewModel
import app.player.SubtitleSearchViewModel
import app.subtitle.findCueIndex
import app.util.openUri
import com.velnovia.player.MainActivity
import com.velnovia.player.account.LoginActivity
import kotlinx.coroutines.launch
import E0.m0_2
import T.E0_2
import T.Z_2
import app.login.J0_2
import java.util.NoSuchElementException

/** A callback whose body is picked by [tag]; what [arg1], [arg2] and [arg3] hold depends on it. */
class LambdaTask(
    val arg3: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val tag: Int,
) : () -> Any? {

    /**
     * Stores composer in arg3, changes in arg1 and scope in arg2 with tag 7; extra is not kept.
     */
    constructor(composer: T.t_2, changes: U.a_2, scope: E0_2, extra: Z_2) : this(composer, changes, scope, 7)

    /**
     * The argument order differs from the stored order: lastClick goes to arg3, error to arg1 and
     * loading to arg2, matching the casts in branch 4.
     */
    constructor(error: T.b0_2, loading: T.b0_2, lastClick: T.h0_2) : this(lastClick, error, loading, 4)

    /**
     * A mismatched cast throws ClassCastException, since each branch relies on the tag to describe
     * the slots. Tags with no branch of their own, 6 included, fall into the else branch; branches
     * that do not return leave through the Unit at the end.
     */
    override fun invoke(): Any? {
        when (tag) {
            0 -> {
                val ctx = arg3 as MainActivity
                val state = arg1 as MutableState<*>
                val loading = arg2 as MutableState<Boolean>
                // A non-null state only raises the loading flag and skips navigation; otherwise a
                // signed-in session opens the app's URI scheme and a missing one starts
                // LoginActivity tagged as coming from the library.
                if (state.value != null) {
                    loading.value = true
                    return Unit
                }
                if (AuthManager.sessionState.value != null) {
                    ctx.openUri("sampleapp://")
                } else {
                    ctx.startActivity(Intent(ctx, LoginActivity::class.java).putExtra("from", "library"))
                }
            }
            1 -> {
                val onUrlPicked = arg3 as (String) -> Unit
                val localUrl = arg1 as MutableState<String>
                val error = arg2 as MutableState<Boolean>
                val opts = MediaUris.parseHttpUri(localUrl.value)
                // A null parse marks the error; a successful one forwards the parsed value's
                // string form, not the raw text.
                if (opts == null) {
                    error.value = true
                } else {
                    onUrlPicked(opts.toString())
                }
            }
            2 -> { // pastes the clipboard text
                val hostToken = arg3 as ClipboardManager
                val pendingMediaName = arg1 as MutableState<String>
                val hostAcquired = arg2 as MutableState<Boolean>
                val holder = hostToken.getText()
                // An empty clipboard leaves both states untouched; otherwise surrounding
                // whitespace is trimmed before storing and hostAcquired is cleared.
                if (holder != null && holder.text != null) {
                    pendingMediaName.value = holder.text.trim()
                    hostAcquired.value = false
                }
            }
            3 -> {
                val onBind = arg3 as () -> Unit
                val vm = arg1 as PlayerViewModel
                val seekAction = arg2 as Cue
                onBind()
                vm.setRepeatRange(seekAction)
            }
            4 -> {
                val error = arg1 as MutableState<Boolean>
                val loading = arg2 as MutableState<Boolean>
                val immediate = arg3 as T.h0_2
                error.value = !error.value
                loading.value = true
                immediate.i(System.currentTimeMillis())
            }
            5 -> { // text of the cue around the current cue's middle or the playback position
                val cues = arg3 as List<Cue>
                val currentCue = arg1 as Cue?
                val vm = arg2 as PlayerViewModel
                if (!cues.isEmpty()) {
                    // For a cue from 1000 to 3000 ms the anchor is 2000; with no cue, a position
                    // of 5000 and an offset of 200 give 4800. getOrNull turns an index outside the
                    // list into null.
                    val anchorMs = currentCue?.let { (it.startMs + it.endMs) / 2 }
                        ?: (vm.positionMs.value - vm.subtitleOffsetMs.value)
                    val hit = findCueIndex(anchorMs, cues)
                    return cues.getOrNull(hit)?.text
                }
                return null
            }
            // Kind 6 (download an online subtitle) moved to SubtitleSearchViewModel.download.
            7 -> { // swaps in the given state, always fails, and restores the previous state on the way out
                val seekAction = arg3 as T.t_2
                val vm = arg1 as U.a_2
                val episodeId = arg2 as E0_2
                val writer = seekAction.M
                val previousChanges = writer.b
                // Each saved value is put back in a finally block, inner ones first, so the thrown
                // exception leaves writer.e, then G, o and v, then writer.b as they were.
                try {
                    writer.b = vm
                    val previousG = seekAction.G
                    val previousO = seekAction.o
                    val previousV = seekAction.v
                    seekAction.o = null
                    seekAction.v = null
                    try {
                        seekAction.G = episodeId
                        val previousE = writer.e
                        try {
                            writer.e = false
                            throw NullPointerException()
                        } finally {
                            writer.e = previousE
                        }
                    } finally {
                        seekAction.G = previousG
                        seekAction.o = previousO
                        seekAction.v = previousV
                    }
                } finally {
                    writer.b = previousChanges
                }
            }
            8 -> {
                val episodeId = arg3 as T.a_2?
                val cache = arg1 as T.I0_2
                val positionMs = arg2 as U.K_2
                // With a non-null episodeId, a is called with c(episodeId) minus t before the list
                // is read.
                if (episodeId != null) {
                    cache.a(cache.c(episodeId) - cache.t)
                }
                val session = app.ui.E_2.i(cache, null, cache.t, null)
                val last = session.lastOrNull() as e0.a_2?
                val key: Int? = last?.a
                var rest: List<Any?> = positionMs.l(key)
                // The cast throws if the first remaining element is not an e0.a_2; that element is
                // then replaced by one built from null and key, and the result is the first list
                // followed by rest.
                if (key != null && !rest.isEmpty()) {
                    rest.first() as e0.a_2
                    rest = listOf(e0.a_2(null, key)) + rest.drop(1)
                }
                return session + rest
            }
            9 -> { // resumes the requests that are already in view
                val seekAction = arg3 as s.h_2
                val scrollState = arg1 as J0_2
                val container = arg2 as s.e_2
                val requests = seekAction.A
                // Each pass reads the last entry; the loop stops when the vector is empty or when
                // that entry's bounds are non-null and C0 returns false for them. Null bounds do
                // not stop it, and the entry's b receives a successful Unit result.
                while (true) {
                    val vector = requests.a
                    var size = vector.l
                    if (size == 0) {
                        break
                    }
                    if (size == 0) {
                        throw NoSuchElementException("MutableVector is empty.")
                    }
                    size--
                    val bounds = (vector.j[size] as s.g_2).a.invoke() as l0.b_2?
                    if (if (bounds == null) false else !seekAction.C0(bounds, seekAction.E)) {
                        break
                    }
                    val current = requests.a
                    (current.l(current.l - 1) as s.g_2).b.resumeWith(Result.success(Unit))
                }
                // C is cleared only when B0 gives a non-null value that C0 accepts with E.
                if (seekAction.C) {
                    val focused = seekAction.B0()
                    if (focused != null && seekAction.C0(focused, seekAction.E)) {
                        seekAction.C = false
                    }
                }
                scrollState.e = s.h_2.A0(seekAction, container)
            }
            10 -> {
                val height = arg3 as T.F_2
                val root = arg1 as x.q_2
                val focus = arg2 as x.c_2
                val value = height.value as x.g_2
                val group = L2.G_2((root.e.e as y.u_2).value as b4.d_2, value)
                return x.i_2(root, value, focus, group)
            }
            else -> {
                val vm = arg3 as z.f_2
                val scope = arg1 as m0_2
                val parent = arg2 as E0.K_2
                val session = z.f_2.A0(vm, scope, parent)
                // A null result from A0 makes the branch return null without checking node.E.
                if (session != null) {
                    val node = vm.x
                    if (b1.l_2.a(node.E, 0L)) {
                        u.a_2.c("Expected BringIntoViewRequester to not be used before parents are placed.")
                    }
                    // flips the sign bit of both packed 32-bit halves
                    return session.i(node.E0(session, node.E) xor -0x7fffffff80000000L)
                }
                return null
            }
        }
        return Unit
    }
}
