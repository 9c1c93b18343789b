/*
 * Packs nine unrelated three-argument lambda bodies into one class, chosen by caseIndex, with
 * receiver and capture holding each body's two captured values as untyped references that each
 * case casts back. Cases 0, 1, 4, 5 and 6 emit composable UI: an update card, a padded list, word
 * chips, a headword header with pronunciation and accent controls, and word rows. Cases 2 and 3
 * forward a caption callback with an added fourth argument, case 7 sets a typeface span on a
 * Spannable, and any other index hands a computed delta to node.D. The composable cases keep click
 * lambdas via t.L and t.g0, rebuilding them only when their inputs change or nothing is stored
 * yet.
 */
package app.filepicker

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import androidx.compose.foundation.layout.VerticalAlignElement
import app.compose.lambdas.BoundLambda
import app.dictionary.ChipUi
import app.dictionary.Icons
import app.dictionary.IndexedLookupLambda
import app.dictionary.LexicalUi
import app.dictionary.LookupViewModel
import app.dictionary.Quota
import app.dictionary.ResumeKindValue
import app.dictionary.VocabScreensKt
import app.lists.ListContentLambda
import app.playback.AppUpdate
import app.player.CaptionText
import app.player.PlayerKind
import app.ui.ColorConstants
import app.ui.ControlSizes
import app.ui.ThemeDimens

/**
 * Grouped three-argument lambda bodies; [caseIndex] selects which one runs.
 */
class ScreenContentLambda(
    val caseIndex: Int,
    val receiver: Any?,
    val capture: Any?,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Read once per call; empty is compared by identity with t.L() to decide whether a fresh
        // lambda must be created and stored.
        val modifier = f0.m_2.a
        val empty = T.n_2.a
        when (caseIndex) {
            0 -> {
                // Needs receiver to be an AppUpdate and capture a CaptionEngine; a wrong type
                // throws ClassCastException at the cast.
                val update = receiver as AppUpdate
                val engine = capture as CaptionEngine
                p1 as x.c_2
                val composer = p2 as T.o_2
                val changed = p3 as Int
                val z = (changed and 0x11) != 16
                val t = composer as T.t_2
                // Runs only when t.O returns true for bit 0 of changed and the flag; under mask
                // 0x11 the flag is false only for a masked value of 16 (changed 16 or 20), true
                // for e.g. 17.
                if (t.O(changed and 1, z)) {
                    FileScreens.UpdateCard(update, engine, t, 0)
                } else {
                    t.R()
                }
            }
            1 -> {
                val list = receiver as List<*>
                val engine = capture as CaptionEngine
                p1 as x.c_2
                val composer = p2 as T.o_2
                val changed = p3 as Int
                val z = (changed and 0x11) != 16
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    val padding = androidx.compose.foundation.layout.a_2.a(16f, 2)
                    val spacing = v.h_2.g(12f)
                    // The content lambda is rebuilt when t.h reports a change for list or engine,
                    // or when the stored slot holds empty; otherwise the stored ListContentLambda
                    // is reused.
                    val inputsChanged = t.h(list) or t.h(engine)
                    var content = t.L()
                    if (inputsChanged || content === empty) {
                        // Case index 6 of ListContentLambda receives the list and engine, and t.g0
                        // stores it for the next pass.
                        content = ListContentLambda(6, list, engine)
                        t.g0(content)
                    }
                    c3.a_2.c(
                        null, null, padding, spacing, null, null, false, null,
                        content as (Any?) -> Unit, t, 24960,
                    )
                } else {
                    t.R()
                }
            }
            2 -> {
                // Passes the three incoming arguments through and adds the caption text with each
                // newline turned into a space, e.g. "two\nlines" becomes "two lines".
                val onCaption = receiver as (Any?, Any?, Any?, Any?) -> Any?
                val caption = capture as CaptionText
                val kind = p1 as PlayerKind
                val text = p2 as String
                val range = p3 as IntRange
                onCaption(kind, text, range, caption.text.replace('\n', ' '))
            }
            3 -> {
                // Same forwarding as case 2, but the fourth argument is the captured String,
                // passed unchanged.
                val onCaption = receiver as (Any?, Any?, Any?, Any?) -> Any?
                val source = capture as String
                val kind = p1 as PlayerKind
                val text = p2 as String
                val range = p3 as IntRange
                onCaption(kind, text, range, source)
            }
            4 -> {
                val state = receiver as ResumeKindValue
                val lookup = capture as LookupViewModel
                p1 as v.K_2
                val composer = p2 as T.o_2
                val changed = p3 as Int
                val z = (changed and 0x11) != 16
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    // This case requires state to be a Quota; any other ResumeKindValue throws
                    // ClassCastException here.
                    val loaded = state as Quota
                    // One chip per word; a word equal to loaded.selected gets the accent container
                    // background and accent border, every other word gets m0.r_2.f and the outline
                    // border.
                    for (word in loaded.words as List<String>) {
                        val selected = word == loaded.selected
                        val style = ColorConstants.chipStyle
                        val textColor = VocabScreensKt.colors(t).textPrimary
                        val radius = ThemeDimens.chipCornerRadius
                        val clipped = c3.a_2.l(modifier, A.g_2.a(radius))
                        val background: Long
                        if (selected) {
                            // The two branches open with different t.W keys; the selected branch
                            // reads its color before t.p(false), the other assigns m0.r_2.f after
                            // it.
                            t.W(-1326377236)
                            background = VocabScreensKt.colors(t).accentContainer
                            t.p(false)
                        } else {
                            t.W(-1326376593)
                            t.p(false)
                            background = m0.r_2.f
                        }
                        val filled = androidx.compose.foundation.a_2.b(background, clipped)
                        val borderWidth = 1f
                        val borderColor: Long
                        if (selected) {
                            t.W(-1326374840)
                            borderColor = VocabScreensKt.colors(t).accent
                        } else {
                            t.W(-1326374447)
                            borderColor = VocabScreensKt.colors(t).outline
                        }
                        // This single t.p(false) after the if/else closes whichever t.W branch
                        // ran, unlike the background block where each branch closes its own.
                        t.p(false)
                        val bordered = c3.a_2.f(filled, borderWidth, borderColor, A.g_2.a(radius))
                        val role = M0.g_2(0)
                        // Inside the loop each chip takes its own slot, so each gets a BoundLambda
                        // (case 14) bound to its word, rebuilt when t.h(lookup) or t.f(word)
                        // returns true.
                        val inputsChanged = t.h(lookup) or t.f(word)
                        var onClick = t.L()
                        if (inputsChanged || onClick === empty) {
                            onClick = BoundLambda(14, lookup, word)
                            t.g0(onClick)
                        }
                        Q.X_2.b(
                            word,
                            androidx.compose.foundation.layout.a_2.j(
                                androidx.compose.foundation.a_2.d(bordered, false, null, role, onClick as () -> Unit, 11),
                                8f, 2f,
                            ),
                            textColor, 0L, 0L, null, 0L, 0, false, 0, 0, null, style, t, 0, 12582912, 131064,
                        )
                    }
                } else {
                    t.R()
                }
            }
            5 -> {
                val entry = receiver as LexicalUi
                val lookup = capture as LookupViewModel
                val scope = p1 as v.K_2
                val composer = p2 as T.o_2
                var changed = p3 as Int
                // If the low two bits are 0, bit value 4 is added when t.f(scope) returns true and
                // 2 otherwise, e.g. changed 16 with t.f false becomes 18.
                if ((changed and 6) == 0) {
                    changed = changed or (if ((composer as T.t_2).f(scope)) 4 else 2)
                }
                // Under mask 0x13 the flag is false only for 18, so the 16 from the example above
                // leads to the t.O check with a false flag.
                val z = (changed and 0x13) != 18
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    val headword = entry.headword
                    // Phrases use phraseStyle and single headwords headwordStyle; both render in
                    // textPrimary.
                    val style = if (entry.isPhrase) ColorConstants.phraseStyle else ColorConstants.headwordStyle
                    val textColor = VocabScreensKt.colors(t).textPrimary
                    Q.X_2.b(
                        headword, VerticalAlignElement(), textColor, 0L, 0L, null, 0L, 0, false, 0, 0, null, style, t, 0,
                        0, 131064,
                    )
                    val sized = androidx.compose.foundation.layout.c_2.h(VerticalAlignElement(), ControlSizes.iconButton)
                    val circle = A.g_2.a
                    val clipped = c3.a_2.l(sized, circle)
                    val filled = androidx.compose.foundation.a_2.b(VocabScreensKt.colors(t).accentContainer, clipped)
                    val buttonRole = M0.g_2(0)
                    // onPlay is a BoundLambda (case 15) over lookup and entry, rebuilt when either
                    // changes per t.h or when nothing is stored.
                    val inputsChanged = t.h(lookup) or t.h(entry)
                    var onPlay = t.L()
                    if (inputsChanged || onPlay === empty) {
                        onPlay = BoundLambda(15, lookup, entry)
                        t.g0(onPlay)
                    }
                    val clickable = androidx.compose.foundation.a_2.d(filled, false, null, buttonRole, onPlay as () -> Unit, 11)

                    // Box holding the pronunciation icon.
                    val boxPolicy = v.l_2.d(f0.c_2.n, false)
                    // The box node folds the hash to an Int, creates the node through the factory
                    // when t.S is set or calls t.j0 otherwise, then sets measure policy, locals,
                    // key hash and modifier in that order.
                    val boxHash = t.T_3
                    val boxKeyHash = (boxHash xor (boxHash ushr 32)).toInt()
                    val boxLocals = t.l()
                    val boxModifier = f0.a_2.c(t, clickable)
                    val factory = E0.k.b
                    t.Z()
                    if (t.S) {
                        t.k(factory)
                    } else {
                        t.j0()
                    }
                    // The setters are kept in named values so the row below reuses them with the
                    // same factory.
                    val setMeasurePolicy = E0.k.f
                    T.b_2.y(t, setMeasurePolicy, boxPolicy)
                    val setLocals = E0.k.e
                    T.b_2.y(t, setLocals, boxLocals)
                    val setKeyHash = E0.k.g
                    if (t.S || t.L() != boxKeyHash) {
                        V2.b_2.H(boxKeyHash, t, boxKeyHash, setKeyHash)
                    }
                    val setModifier = E0.k.d
                    T.b_2.y(t, setModifier, boxModifier)
                    val icon = Icons.playPronunciation
                    val tint = VocabScreensKt.colors(t).accent
                    Q.j_2.b(
                        icon, "\u067e\u062e\u0634 \u062a\u0644\u0641\u0638",
                        androidx.compose.foundation.layout.c_2.h(modifier, 18f), tint, t, 432, 0,
                    )
                    // Closes the box before the row starts, so the icon belongs to the box alone.
                    t.p(true)

                    // Accent toggle row.
                    val rowClipped = c3.a_2.l(VerticalAlignElement(), circle)
                    val hairline = 1f
                    val rowBordered = c3.a_2.f(rowClipped, hairline, VocabScreensKt.colors(t).border, circle)
                    val switchRole = M0.g_2(2)
                    val lookupChanged = t.h(lookup)
                    var onToggle = t.L()
                    if (lookupChanged || onToggle === empty) {
                        // A bound method reference that depends only on lookup, so it is rebuilt
                        // only when t.h(lookup) reports a change or nothing is stored.
                        onToggle = lookup::toggleAccent
                        t.g0(onToggle)
                    }
                    val rowClickable = androidx.compose.foundation.a_2.d(
                        rowBordered, false, null, switchRole, onToggle as () -> Unit, 11,
                    )
                    // The row node repeats the box's sequence with its own policy, hash, locals
                    // and modifier.
                    val rowPolicy = v.b0_2.a(v.h_2.a, f0.c_2.s, t, 0)
                    val rowHash = t.T_3
                    val rowKeyHash = (rowHash xor (rowHash ushr 32)).toInt()
                    val rowLocals = t.l()
                    val rowModifier = f0.a_2.c(t, rowClickable)
                    t.Z()
                    if (t.S) {
                        t.k(factory)
                    } else {
                        t.j0()
                    }
                    T.b_2.y(t, setMeasurePolicy, rowPolicy)
                    T.b_2.y(t, setLocals, rowLocals)
                    if (t.S || t.L() != rowKeyHash) {
                        V2.b_2.H(rowKeyHash, t, rowKeyHash, setKeyHash)
                    }
                    T.b_2.y(t, setModifier, rowModifier)
                    // The label loop sits inside t.W(181584449), closed by t.p(false) after the
                    // loop and before t.p(true) ends the row.
                    t.W(181584449)
                    // Two labels in fixed order, US then UK; exactly one matches
                    // lookup.isUkAccent.value, e.g. false selects US (textPrimary on selection)
                    // and leaves UK in textSecondary on m0.r_2.f.
                    for ((label, isUk) in listOf("US" to false, "UK" to true)) {
                        val selected = (lookup.isUkAccent.value as Boolean) == isUk
                        val labelStyle = ColorConstants.labelStyle
                        val labelColor: Long
                        if (selected) {
                            t.W(181590873)
                            labelColor = VocabScreensKt.colors(t).textPrimary
                        } else {
                            t.W(181591354)
                            labelColor = VocabScreensKt.colors(t).textSecondary
                        }
                        t.p(false)
                        val labelBackground: Long
                        if (selected) {
                            t.W(181593437)
                            labelBackground = VocabScreensKt.colors(t).selection
                            t.p(false)
                        } else {
                            t.W(181594173)
                            t.p(false)
                            labelBackground = m0.r_2.f
                        }
                        Q.X_2.b(
                            label,
                            androidx.compose.foundation.layout.a_2.j(
                                androidx.compose.foundation.a_2.b(labelBackground, modifier), 8f, hairline,
                            ),
                            labelColor, 0L, 0L, null, 0L, 0, false, 0, 0, null, labelStyle, t, 0, 12582912, 131064,
                        )
                    }
                    t.p(false)
                    t.p(true)
                } else {
                    t.R()
                }
            }
            6 -> {
                val entries = receiver as ArrayList<*>
                val lookup = capture as LookupViewModel
                p1 as v.K_2
                val composer = p2 as T.o_2
                val changed = p3 as Int
                val z = (changed and 0x11) != 16
                val t = composer as T.t_2
                if (t.O(changed and 1, z)) {
                    val size = entries.size
                    var i = 0
                    // Walks the list by index; each element must be an IndexedValue whose value is
                    // a ChipUi, otherwise a cast throws.
                    while (i < size) {
                        val entry = entries[i] as IndexedValue<*>
                        i++
                        val index = entry.index
                        val chip = entry.value as ChipUi
                        // The save lambda is rebuilt when t.h(lookup) or t.d(index) returns true
                        // or nothing is stored; IndexedLookupLambda gets lookup, the index and the
                        // constant 1.
                        val inputsChanged = t.h(lookup) or t.d(index)
                        var onSave = t.L()
                        if (inputsChanged || onSave === empty) {
                            onSave = IndexedLookupLambda(lookup, index, 1)
                            t.g0(onSave)
                        }
                        VocabScreensKt.WordRow(chip, false, onSave as () -> Unit, t, 0, 2)
                    }
                } else {
                    t.R()
                }
            }
            7 -> {
                val spannable = receiver as Spannable
                val resolver = capture as X0.c_2
                val spanStyle = p1 as P0.G_2
                val start = p2 as Int
                val end = p3 as Int
                // Missing style parts fall back: weight to T0.t_2.n, font style to 0 and synthesis
                // to 65535.
                val family = spanStyle.f
                val weight = spanStyle.c ?: T0.t_2.n
                val fontStyle = spanStyle.d?.a ?: 0
                val synthesis = spanStyle.e?.a ?: 65535
                val paragraph = resolver.j
                // A T0.B_2 result yields its j field directly; any other result is wrapped with
                // the previous paragraph.s into an O2.i_2, stored back into paragraph.s, and its m
                // field becomes the typeface.
                val result = (paragraph.n as T0.k).b(family, weight, fontStyle, synthesis)
                val typeface: Typeface
                if (result !is T0.B_2) {
                    val previous = paragraph.s
                    val holder = O2.i_2(result, previous)
                    paragraph.s = holder
                    typeface = holder.m as Typeface
                } else {
                    typeface = result.j as Typeface
                }
                // The span covers start inclusive to end exclusive and, being
                // SPAN_EXCLUSIVE_EXCLUSIVE, does not grow when text is inserted at either edge.
                spannable.setSpan(S0.b_2(1, typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            else -> {
                val node = receiver as app.login.F_2
                val tracker = capture as z0.d_2
                val down = p1 as y0.s_2
                val slopChange = p2 as y0.s_2
                val overSlop = p3 as l0.a_2
                // node.G is reset to 0 on every call, even when node.A then rejects down.
                node.G = 0L
                if (node.A.invoke(down) as Boolean) {
                    // node.F guards one-time setup: node.D is created by i4.j_2.a(Int.MAX_VALUE,
                    // 6, null) if absent, F is set, and g4.A_2.s runs with node.m0() and a new
                    // E_2; later calls skip this while F stays true.
                    if (!node.F) {
                        if (node.D == null) {
                            node.D = i4.j_2.a(Int.MAX_VALUE, 6, null)
                        }
                        node.F = true
                        g4.A_2.s(node.m0(), null, app.login.E_2(node, null), 3)
                    }
                    c.t_2.d(tracker, down, 0L)
                    // The delta combines slopChange.c with overSlop.a through l0.a_2.e, is wrapped
                    // in s.q_2, and goes to channel.r only when node.D is non-null.
                    val delta = l0.a_2.e(slopChange.c, overSlop.a)
                    val channel = node.D
                    if (channel != null) {
                        channel.r(s.q_2(delta))
                    }
                }
            }
        }
        return Unit
    }
}
