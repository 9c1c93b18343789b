/*
 * Runs one of eleven bodies chosen by kind. Kinds 0 and 6 measure a child and report its size
 * through scope.a0. Kinds 1 to 4 emit composable content after a changed-bit skip test. Kind 5
 * applies a selection range to text state and returns whether it did. Kinds 7 to 9 and the
 * fallback forward an error, a release or a pointer position to the captured object. ContentLambda
 * kind 0 creates kind 0 with the holder whose packed size is read here.
 */
package app.compose.lambdas

import androidx.compose.foundation.layout.VerticalAlignElement
import common.ListHeaders
import film.AppIcons
import film.Components
import film.FilmInfo
import film.Formats
import film.IconViews
import player.Chips
import player.PlayerController
import player.SetSpeedAction
import theme.AppColors
import theme.AppTypography

/**
 * Several three-argument lambdas merged into one class; [kind] selects which body runs.
 */
class UiLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : W3.e_2 {

    /**
     * Builds a kind 8 instance that captures only the mutex; owner is not stored.
     */
    constructor(mutex: o4.d_2, owner: o4.c_2) : this(8, mutex)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val noAlignmentLines = J3.v_2.j
        val unit = I3.p_2.a
        when (kind) {
            0 -> {
                val minSizeState = captured as b1_2
                val scope = p1 as C0.S_2
                val measurable = p2 as C0.O
                val constraints = p3 as b1.a_2
                val minSize = minSizeState.f
                val value = constraints.a
                val minWidth = b1.a_2.j(value)
                val bounds = constraints.a
                // The high half of the packed minimum goes through y with minWidth and the h()
                // bound. The low half goes through y with the i() and g() bounds. The two results
                // enter the child constraints built from the incoming value.
                val placeable = measurable.d(
                    b1.a_2.a(
                        value,
                        b4.e_2.y((minSize shr 32).toInt(), minWidth, b1.a_2.h(bounds)),
                        0,
                        b4.e_2.y((minSize and 0xffffffffL).toInt(), b1.a_2.i(bounds), b1.a_2.g(bounds)),
                        0,
                        10,
                    )
                )
                // The layout reports the placeable's j and k with no alignment lines, and c1_2
                // kind 0 places it.
                return scope.a0(placeable.j, placeable.k, noAlignmentLines, c1_2(placeable, 0))
            }
            1 -> {
                val query = captured as String
                val changed = p3 as Int
                // Skip test shared by kinds 1 to 3: changed 16 masks to 16 and calls R(), while
                // any other result of mask 0x11 emits content.
                val shouldCompose = (changed and 0x11) != 16
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    // The query passes through B0 before it is placed between the two fixed text
                    // parts.
                    ListHeaders.EmptyMessage(
                        "\u0641\u06cc\u0644\u0645\u06cc \u0628\u0627 \u00ab" + e4.i_2.B0(query).toString() +
                            "\u00bb \u067e\u06cc\u062f\u0627 \u0646\u06a9\u0631\u062f\u0645",
                        composer,
                        0,
                    )
                } else {
                    composer.R()
                }
                return unit
            }
            2 -> {
                val items = captured as List<*>
                val changed = p3 as Int
                val shouldCompose = (changed and 0x11) != 16
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    val pattern = Formats.pattern
                    // The count shown is the list size passed through formatInt; an empty list
                    // still shows a header with a formatted zero.
                    ListHeaders.CountHeader(Formats.formatInt(items.size) + " \u0641\u06cc\u0644\u0645", composer, 0)
                } else {
                    composer.R()
                }
                return unit
            }
            3 -> {
                val player = captured as PlayerController
                val changed = p3 as Int
                val shouldCompose = (changed and 0x11) != 16
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    // One chip is emitted per fixed speed, in list order.
                    for (number in J3.l_2.N(arrayOf(0.5f, 0.75f, 0.9f, 1.0f, 1.25f, 1.5f, 2.0f)) as List<Number>) {
                        val speed = number.toFloat()
                        // Example: 1.0f equals its whole part 1, so the label uses "1"; 0.75f does
                        // not, so it keeps "0.75".
                        val whole = speed.toInt()
                        // Whole speeds are shown without a fraction
                        val label = V2.b_2.B(
                            Formats.formatDigits(if (speed == whole.toFloat()) whole.toString() else speed.toString()),
                            "\u00d7",
                        )
                        // The chip is selected only on exact float equality with g(), so a speed
                        // that is not in the list selects no chip.
                        val selected = player.playbackSpeed.g() == speed
                        // The click action is remembered for each chip and rebuilt when h reports
                        // the player changed or c reports the speed changed.
                        val inputsChanged = composer.h(player) or composer.c(speed)
                        var onClick = composer.L()
                        if (inputsChanged || onClick === T.n_2.a) {
                            onClick = SetSpeedAction(player, speed)
                            composer.g0(onClick)
                        }
                        Chips.Chip(label, selected, null, onClick as Function0<*>, composer, 0, 4)
                    }
                } else {
                    composer.R()
                }
                return unit
            }
            4 -> {
                val details = captured as FilmInfo?
                val rowScope = p1 as v.K_2
                var changed = p3 as Int
                val topStart = f0.c_2.j
                val centerVertically = f0.c_2.t
                // When the low bits under mask 6 are clear, f(rowScope) fills them with 4 on true
                // or 2 otherwise. Composition is then skipped only when the bits under 0x13 equal
                // 18.
                if ((changed and 6) == 0) {
                    changed = changed or (if (!(p2 as T.t_2).f(rowScope)) 2 else 4)
                }
                val shouldCompose = (changed and 0x13) != 18
                val composer = p2 as T.t_2
                if (composer.O(changed and 1, shouldCompose)) {
                    val headline = details?.headline
                    // Each optional part opens W with its own key on both paths, and every path
                    // closes with p(false), so groups stay balanced whether or not the part is
                    // present.
                    if (headline == null) {
                        composer.W(-55263541)
                    } else {
                        composer.W(-55263540)
                        val style = AppTypography.body
                        val color = Components.colors(composer).secondaryText
                        Q.X_2.b(
                            headline, VerticalAlignElement(), color, 0L, 0L, null, 0L, 0, false, 0, 0, null, style,
                            composer, 0, 12582912, 131064,
                        )
                    }
                    composer.p(false)
                    val label = details?.label
                    if (label == null) {
                        composer.W(-55120445)
                        composer.p(false)
                    } else {
                        composer.W(-55120444)
                        val element = VerticalAlignElement()
                        val measurePolicy = v.l_2.d(topStart, false)
                        val compositeHash = composer.T_3
                        // The 64-bit hash is folded into an Int by xoring its halves. Example:
                        // 0x0000000100000002 xor 1 gives 0x0000000100000003, which truncates to 3.
                        val keyHash = (compositeHash xor (compositeHash ushr 32)).toInt()
                        val locals = composer.l()
                        val modifier = f0.a_2.c(composer, element)
                        val constructor = E0.k.b
                        // Z() starts the node. On the S path the node is created with
                        // k(constructor); otherwise j0() is called. The measure policy, locals,
                        // key hash and modifier are then set in that order.
                        composer.Z()
                        if (composer.S) {
                            composer.k(constructor)
                        } else {
                            composer.j0()
                        }
                        T.b_2.y(composer, E0.k.f, measurePolicy)
                        T.b_2.y(composer, E0.k.e, locals)
                        val setKeyHash = E0.k.g
                        // The key hash is written only on the S path or when the slot read by L()
                        // differs from it.
                        if (composer.S || composer.L() != keyHash) {
                            V2.b_2.H(keyHash, composer, keyHash, setKeyHash)
                        }
                        T.b_2.y(composer, E0.k.d, modifier)
                        Components.Badge(label, null, composer, 0, 2)
                        // p(true) closes the node started by Z(), and p(false) closes the W group
                        // opened for the label.
                        composer.p(true)
                        composer.p(false)
                    }
                    // The status text and its style both come from the nullable status, so a null
                    // details object reaches statusText as null.
                    val statusText = Components.statusText(details?.status)
                    if (statusText == null) {
                        composer.W(-55018393)
                    } else {
                        composer.W(-55018392)
                        val element = VerticalAlignElement()
                        val measurePolicy = v.l_2.d(topStart, false)
                        val compositeHash = composer.T_3
                        val keyHash = (compositeHash xor (compositeHash ushr 32)).toInt()
                        val locals = composer.l()
                        val modifier = f0.a_2.c(composer, element)
                        val constructor = E0.k.b
                        composer.Z()
                        if (composer.S) {
                            composer.k(constructor)
                        } else {
                            composer.j0()
                        }
                        T.b_2.y(composer, E0.k.f, measurePolicy)
                        T.b_2.y(composer, E0.k.e, locals)
                        val setKeyHash = E0.k.g
                        if (composer.S || composer.L() != keyHash) {
                            V2.b_2.H(keyHash, composer, keyHash, setKeyHash)
                        }
                        T.b_2.y(composer, E0.k.d, modifier)
                        Components.Badge(
                            statusText,
                            Components.statusStyle(details?.status, Components.colors(composer)),
                            composer,
                            0,
                            0,
                        )
                        composer.p(true)
                    }
                    composer.p(false)
                    // The assistant row appears only when details exists and fromAssistant is
                    // true; otherwise the empty group keyed -78291673 is opened instead.
                    if (details != null && details.fromAssistant) {
                        composer.W(-54878954)
                        val element = VerticalAlignElement()
                        val rowPolicy = v.b0_2.a(v.h_2.g(5), centerVertically, composer, 54)
                        val compositeHash = composer.T_3
                        val keyHash = (compositeHash xor (compositeHash ushr 32)).toInt()
                        val locals = composer.l()
                        val modifier = f0.a_2.c(composer, element)
                        val constructor = E0.k.b
                        composer.Z()
                        if (composer.S) {
                            composer.k(constructor)
                        } else {
                            composer.j0()
                        }
                        T.b_2.y(composer, E0.k.f, rowPolicy)
                        T.b_2.y(composer, E0.k.e, locals)
                        val setKeyHash = E0.k.g
                        if (composer.S || composer.L() != keyHash) {
                            V2.b_2.H(keyHash, composer, keyHash, setKeyHash)
                        }
                        T.b_2.y(composer, E0.k.d, modifier)
                        IconViews.Icon(AppIcons.assistant, AppColors.accent, null, true, null, 0, composer, 3126, 52)
                        val captionStyle = AppTypography.caption
                        Q.X_2.b(
                            "\u0627\u0632 \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f",
                            null, Components.colors(composer).highlight, 0L, 0L, null, 0L, 0, false, 0, 0, null,
                            captionStyle, composer, 6, 12582912, 131066,
                        )
                        composer.p(true)
                    } else {
                        composer.W(-78291673)
                    }
                    composer.p(false)
                } else {
                    composer.R()
                }
                return unit
            }
            5 -> {
                val state = captured as K.e_2
                var start = p1 as Int
                var end = p2 as Int
                val isTransformed = p3 as Boolean
                var handled = true
                // Positions that are not transformed are first mapped through E.i, separately for
                // start and end.
                if (!isTransformed) {
                    start = state.E.i(start)
                }
                if (!isTransformed) {
                    end = state.E.i(end)
                }
                // The result is false when C is off, when the range equals the current selection,
                // or when the range falls outside the text. In the first two cases nothing else
                // runs.
                if (state.C) {
                    val selection = state.A.b
                    val rangeMarker = P0.O.c
                    // The current selection packs start in the high 32 bits and end in the low 32.
                    // Example: a stored selection of 3 to 7 compared with the pair 3 and 7
                    // matches, so the body returns false.
                    if (start != (selection shr 32).toInt() || end != (selection and 0xffffffffL).toInt()) {
                        // Both ends must lie within 0 to the text length inclusive. Example: 2 and
                        // 9 on a five-character text fail, reset the manager through s(false) and
                        // p(None), and return false.
                        if (Math.min(start, end) >= 0 && Math.max(start, end) <= state.A.a.k.length) {
                            // A non-empty range from untransformed positions calls h(true). Any
                            // other accepted range resets the manager instead.
                            if (!isTransformed && start != end) {
                                state.F.h(true)
                            } else {
                                val manager = state.F
                                manager.s(false)
                                manager.p(g0_2.None)
                            }
                            // The new range is sent to B.v as a new U0.x_2 with the same text and
                            // a P0.F_2.b range.
                            state.B.v.invoke(U0.x_2(state.A.a, P0.F_2.b(start, end), null))
                        } else {
                            val manager = state.F
                            manager.s(false)
                            manager.p(g0_2.None)
                            handled = false
                        }
                    } else {
                        handled = false
                    }
                } else {
                    handled = false
                }
                return handled
            }
            6 -> {
                val heightProvider = captured as Function0<*>
                val scope = p1 as C0.S_2
                val measurable = p2 as C0.O
                val constraints = p3 as b1.a_2
                val height = (heightProvider.invoke() as b1.f_2).j
                // The provider's value is converted with M unless a() reports it equal to NaN, in
                // which case 0 is used. That value goes with the incoming constraints through
                // b1.b_2.f to give maxHeight.
                val maxHeight = b1.b_2.f(constraints.a, if (!b1.f_2.a(height, Float.NaN)) scope.M(height) else 0)
                // The child is measured with the incoming constraints rebuilt around maxHeight,
                // and c1_2 kind 3 places it.
                val placeable = measurable.d(b1.a_2.a(constraints.a, 0, 0, maxHeight, 0, 11))
                return scope.a0(placeable.j, placeable.k, noAlignmentLines, c1_2(placeable, 3))
            }
            7 -> {
                val handler = captured as W3.b_2
                // A null throwable is passed on unchanged.
                handler.invoke(p1 as Throwable?)
                return unit
            }
            8 -> {
                val mutex = captured as o4.d_2
                // g's entry for this mutex is set to null before f(null) is called, in that order.
                o4.d_2.g.set(mutex, null)
                mutex.f(null)
                return unit
            }
            9 -> {
                (captured as o4.h_2).b()
                return unit
            }
            else -> {
                val gesture = captured as y0_2
                val change = p2 as y0.s_2
                val position = change.c
                // The fallback reads only c from the pointer change passed as p2 and hands it to
                // k.c; p1 and p3 are ignored.
                gesture.k.c(position)
                return unit
            }
        }
    }
}
