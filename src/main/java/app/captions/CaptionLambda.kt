/*
 * Stands in for many two-argument composable lambdas with a single class. caseId fixes which body
 * invoke runs: each body casts target and payload to its own types, treats p1 as the composer and
 * calls one composable function. Most bodies pass T.b_2.B(flags or 1) as the last argument. Case 5
 * and case 14 pass T.b_2.B(1), and flags is forwarded separately or used as a key. p2 is never
 * read, and a target or payload of the wrong type throws ClassCastException at its cast.
 */
package app.captions

import account.login.AccountDialogs
import android.os.Build
import android.util.Log
import app.dictionary.CaptionSegment
import app.dictionary.LookupViewModel
import app.dictionary.SentenceUi
import app.dictionary.VocabScreensKt
import app.player.PlayerOverlay
import app.player.PlayerViewModel
import analytics.Analytics

/** Several lambdas merged into one class; [caseId] selects the body that runs. */
class CaptionLambda(val flags: Int, val caseId: Int, val target: Any?, val payload: Any?) : Function2<Any?, Any?, Unit> {
    /**
     * Fixes caseId to 5; the unused argument is not stored.
     */
    constructor(target: String, payload: I3.m_2, unused: Int, flags: Int) : this(flags, 5, target, payload)

    /**
     * Fixes caseId to 14; in that case flags is passed on as the key, not as change flags.
     */
    constructor(target: x.i_2, flags: Int, payload: Any?, unused: Int) : this(flags, 14, target, payload)

    /**
     * Only p1 is used; p2 is ignored in every case.
     */
    override fun invoke(p1: Any?, p2: Any?) { when (caseId) {
    1 -> { val host = target as P0.g_2
            val list = payload as List<*>
            B.j_2.a(host, list, p1 as T.o_2, T.b_2.B(flags or 1)) }
    2 -> { val host = target as M.V_2
            val data = payload as b0.e_2
            val composer = p1 as T.o_2
            B.p0_2.c(host, data, composer, T.b_2.B(flags or 1)) }
    3 -> { val vm = target as PlayerViewModel
            val back = payload as () -> Unit
            val composer = p1 as T.o_2
            PlayerOverlay.PlayerContent(vm, back, composer, T.b_2.B(flags or 1)) }
    4 -> { val url = target as String
            val openBrowser = payload as () -> Unit
            val composer = p1 as T.o_2
            PlayerOverlay.LinkBanner(url, openBrowser, composer, T.b_2.B(flags or 1)) }
    5 -> { val sentence = target as String
            val onDismiss = payload as I3.m_2
            val composer = p1 as T.o_2
            // Unlike most cases, flags goes in as a separate trailing argument and the changed
            // value is built from 1 alone.
            VocabScreensKt.SentenceCard(sentence, onDismiss, composer, T.b_2.B(1), flags) }
    6 -> { val segment = target as CaptionSegment
            val onClick = payload as () -> Unit
            val composer = p1 as T.o_2
            VocabScreensKt.SegmentItem(segment, onClick, composer, T.b_2.B(flags or 1)) }
    7 -> { val onBack = target as () -> Unit
            val onOpenRoute = payload as () -> Unit
            val composer = p1 as T.o_2
            VocabScreensKt.TopBar(onBack, onOpenRoute, composer, T.b_2.B(flags or 1)) }
    8 -> { val vm = target as LookupViewModel
            val openScript = payload as SentenceUi
            val composer = p1 as T.o_2
            VocabScreensKt.LookupSheet(vm, openScript, composer, T.b_2.B(flags or 1)) }
    9 -> { val hash = target as T.u0_2
            val key = payload as (T.o_2, Int) -> Unit
            val composer = p1 as T.o_2
            T.b_2.a(hash, key, composer, T.b_2.B(flags or 1)) }
    10 -> { val state = target as Array<T.u0_2>
            val func = payload as (T.o_2, Int) -> Unit
            val composer = p1 as T.o_2
            T.b_2.b(state, func, composer, T.b_2.B(flags or 1)) }
    11 -> { val callback = target as b0.e_2
            val call = payload
            val composer = p1 as T.o_2
            callback.e(call, composer, T.b_2.B(flags) or 1) }
    12 -> { val lambda = target as o.c0_2
            val oldFunc = payload
            val composer = p1 as T.o_2
            lambda.a(oldFunc, composer, T.b_2.B(flags or 1)) }
    13 -> { val id = target as f0.p_2
            val key = payload as (Any?) -> Unit
            val composerFaultInfo = p1 as T.o_2
            b1.r_2.a(id, key, composerFaultInfo, T.b_2.B(flags or 1)) }
    14 -> { val state = target as x.i_2
            val key = flags
            val factory = payload
            val changedFault = p1 as T.o_2
            // Here flags is the key argument, and the changed value is T.b_2.B(1).
            state.a(key, factory, changedFault, T.b_2.B(1)) }
    else -> { val list = target as () -> Unit
            val content = payload as b0.e_2
            val composerFaultInfo = p1 as T.o_2
            AccountDialogs.DialogContainer(list, content, composerFaultInfo, T.b_2.B(flags or 1)) } }}
}
