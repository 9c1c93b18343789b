/*
 * Acts as a zero-argument callback built from a bound function reference, where kind picks what
 * invoke does with the bound receiver. Most kinds cast the receiver to LookupViewModel and either
 * call one of its methods or change its state inline: clearing the selection, undoing a save,
 * saving a loaded sentence entry, opening a deep link or toggling the UK accent preference. Other
 * kinds target ViewModelHolder, ClearCaptionTask, EditorSettings or LoginActivity, and kind 20
 * updates nodes held by a k0.g_2 receiver. The receiver must have the type its kind expects, or
 * the cast throws ClassCastException.
 */
package app.dictionary

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.editor.EditorSettings
import app.holder.ViewModelHolder
import app.login.LoginCallbackHandler
import app.media.SubtitleTaskContinuation
import app.player.PlayerCoroutine
import app.ui.ClearCaptionTask
import app.ui.ComposeLayoutHelper
import app.ui.LinkOpener
import com.velnovia.player.account.LoginActivity
import com.velnovia.player.player.PlayerActivity
import account.login.AuthManager
import analytics.Analytics
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch

/** Bound function references used as screen callbacks; [kind] selects the target. */
internal class ScreenAction(
  arity: Int,
  boundReceiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  private val kind: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), Function0<Any?> {
  /**
   * Kinds 17 and 21 return their call's result, and every other kind returns Unit. Kinds 0, 2, 5,
   * 11 and 15 all call onLoginTapped, and kinds 3, 10 and 14 all call onPaywallTapped.
   */
  override fun invoke(): Any? {
    return when (kind) {
        0 -> {
            (receiver as LookupViewModel).onLoginTapped()
            Unit
        }
        1 -> {
            (receiver as LookupViewModel).requestAiExplain()
            Unit
        }
        2 -> {
            (receiver as LookupViewModel).onLoginTapped()
            Unit
        }
        3 -> {
            (receiver as LookupViewModel).onPaywallTapped()
            Unit
        }
        4 -> {
            (receiver as LookupViewModel).saveCurrent()
            Unit
        }
        5 -> {
            (receiver as LookupViewModel).onLoginTapped()
            Unit
        }
        6 -> {
            // Kind 6 clears the selection first. A current word state is then rebuilt with
            // SaveAvailable and nulls in the other copyWith slots, and a current sentence state is
            // rebuilt with false and null.
            val viewModel = receiver as LookupViewModel
            viewModel.selection = null
            val wordState = viewModel.currentState() as? WordState
            if (wordState != null) {
                viewModel.setState(
                    WordState.of(WordUi.copyWith(wordState.word, null, null, null, SaveAvailable, null, 95))
                )
            }
            val sentenceState = viewModel.currentState() as? SentenceState
            if (sentenceState != null) {
                val ui = SentenceUi.copyWith(sentenceState.ui, null, false, null, 23)
                viewModel.setState(SentenceState(ui))
            }
            Unit
        }
        7 -> {
            val viewModel = receiver as LookupViewModel
            // Undo acts only on a SavedState; with any other current state this kind does nothing.
            val saved = viewModel.currentState() as? SavedState
            if (saved != null) {
                val previous = saved.previous
                // A previous WordState comes back with SaveAvailable and its other copyWith slots
                // nulled; any other previous state is restored as it was.
                viewModel.setState(
                    if (previous is WordState) {
                        WordState.of(WordUi.copyWith(previous.word, null, null, null, SaveAvailable, null, 95))
                    } else {
                        previous
                    }
                )
                val count = saved.cardIds.size
                // The tracked count is the number of saved card ids, so undoing a save of three
                // cards sends count 3.
                viewModel.track("player_save_undone", "count" to count)
                viewModel.scope.launch(block = PlayerCoroutine(saved, viewModel, null))
            }
            Unit
        }
        8 -> {
            val viewModel = receiver as LookupViewModel
            val sentenceState = viewModel.currentState() as? SentenceState
            if (sentenceState != null) {
                val ui = sentenceState.ui
                val quota = ui.resume as? Quota
                if (quota != null) {
                    val entry = quota.entry
                    // Nothing launches when the resume part is not a Quota, when its entry is
                    // still null, or when it is already saved.
                    if (entry != null && !quota.saved) {
                        viewModel.scope.launch(
                            block = SubtitleTaskContinuation(viewModel, entry, ui, null, 4)
                        )
                    }
                }
            }
            Unit
        }
        9 -> {
            (receiver as LookupViewModel).saveAll2()
            Unit
        }
        10 -> {
            (receiver as LookupViewModel).onPaywallTapped()
            Unit
        }
        11 -> {
            (receiver as LookupViewModel).onLoginTapped()
            Unit
        }
        12 -> {
            val viewModel = receiver as LookupViewModel
            viewModel.track("player_open_viwa_tapped")
            val host = viewModel.host
            val word = (viewModel.currentState() as? WordState)?.word?.term
            LinkOpener.open(
                host.activity as PlayerActivity,
                if (word != null) "exampleapp://word/" + Uri.encode(word) else "exampleapp://",
            )
            Unit
        }
        13 -> {
            (receiver as LookupViewModel).lookupInput()
            Unit
        }
        14 -> {
            (receiver as LookupViewModel).onPaywallTapped()
            Unit
        }
        15 -> {
            (receiver as LookupViewModel).onLoginTapped()
            Unit
        }
        16 -> {
            val viewModel = receiver as LookupViewModel
            val accentUk = !viewModel.accentUk.value
            val accentState = viewModel.accentUk
            accentState.value = accentUk
            val app = viewModel.app
            val sharedPreferences: SharedPreferences =
                app.applicationContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
            val enabled = accentState.value
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putBoolean("accentUk", enabled)
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, so the toggle persists without blocking the tap.
            editor.apply()
            Unit
        }
        17 -> {
            (receiver as ViewModelHolder).current()
        }
        18 -> {
            (receiver as ClearCaptionTask).execute()
            Unit
        }
        19 -> {
            (receiver as ClearCaptionTask).execute()
            Unit
        }
        20 -> {
            // Kind 20 first sets states on the event nodes in manager.d, then calls owner.c when
            // needed, and finally calls b on both collections and clears manager.e.
            val manager = receiver as k0.g_2
            val targetNodes = manager.c
            val eventNodes = manager.d
            val owner = manager.a
            val activeNode = owner.h
            if (activeNode == null) {
                // No focused target: every pending event node becomes inactive.
                val elements = eventNodes.b
                val metadata = eventNodes.a
                // Each metadata long packs eight one-byte slots, and lastIndex is the last group
                // scanned. A metadata array of length one gives -1, so the scan is skipped.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var index = 0
                    while (true) {
                        var slot = metadata[index]
                        // A group is skipped when every byte has its top bit set and the next bit
                        // clear, so none of its bytes is below 128.
                        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            // Every group reads eight slots except the one at lastIndex, which
                            // reads seven: below lastIndex the inverted difference is non-negative
                            // and shifts to 0, while at lastIndex it is -1 and shifts to 1.
                            val count = 8 - ((index - lastIndex).inv() ushr 31)
                            for (offset in 0 until count) {
                                // A byte below 128 marks a slot whose element lives at index * 8 +
                                // offset, so group 2, offset 3 reads element 19.
                                if ((slot and 0xffL) < 128L) {
                                    (elements[(index shl 3) + offset] as k0.e_2).h(k0.t_2.Inactive)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) {
                                break
                            }
                        }
                        if (index == lastIndex) {
                            break
                        }
                        index++
                    }
                }
            } else if (activeNode.w_3) {
                if (targetNodes.c(activeNode)) {
                    activeNode.D0()
                }
                // This state is read once, before the walk, and is given to event nodes met before
                // the second 0x400 node.
                val activeState = activeNode.C0()
                if (!activeNode.j.w_3) {
                    B0.a_2.b("visitAncestors called on an unattached node")
                }
                var node: f0.o_2? = activeNode.j
                var layoutNode: E0.L_2? = E0.g_2.x(activeNode)
                // targetCount counts the nodes carrying bit 0x400 so far. An event node seen while
                // it is 0 or 1 gets activeState, and one seen after the second such node gets
                // ActiveParent.
                var targetCount = 0
                // Walk up from the active target, notifying event nodes along the way.
                while (layoutNode != null) {
                    // A layout node's chain is scanned only when the mask read from N.g shares a
                    // bit with 0x1400; otherwise the walk moves straight to the next layout node.
                    if (((layoutNode.N.g as f0.o_2).m and 0x1400) != 0) {
                        while (node != null) {
                            val kindSet = node.l_3
                            if ((kindSet and 0x1400) != 0) {
                                if ((kindSet and 0x400) != 0) {
                                    targetCount++
                                }
                                if (node is k0.e_2 && eventNodes.c(node)) {
                                    if (targetCount <= 1) {
                                        node.h(activeState)
                                    } else {
                                        node.h(k0.t_2.ActiveParent)
                                    }
                                    eventNodes.l(node)
                                }
                            }
                            node = node.n_3
                        }
                    }
                    // The walk moves to the layout node returned by u() and restarts at its N.f
                    // node, ending once u() returns null.
                    layoutNode = layoutNode.u()
                    val nodes = layoutNode?.N
                    node = if (nodes != null) nodes.f as E0.G0 else null
                }
                // Event nodes not reached from the active target become inactive.
                val elements = eventNodes.b
                val metadata = eventNodes.a
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var index = 0
                    while (true) {
                        var slot = metadata[index]
                        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            val count = 8 - ((index - lastIndex).inv() ushr 31)
                            for (offset in 0 until count) {
                                if ((slot and 0xffL) < 128L) {
                                    (elements[(index shl 3) + offset] as k0.e_2).h(k0.t_2.Inactive)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) {
                                break
                            }
                        }
                        if (index == lastIndex) {
                            break
                        }
                        index++
                    }
                }
            }
            if (owner.h == null || owner.c.C0() == k0.t_2.Inactive) {
                owner.c()
            }
            targetNodes.b()
            eventNodes.b()
            manager.e = false
            Unit
        }
        21 -> {
            // Kind 21 returns the font that ComposeLayoutHelper resolves from editorFont rather
            // than Unit.
            ComposeLayoutHelper.resolve((receiver as EditorSettings).editorFont)
        }
        22 -> {
            (receiver as LoginActivity).startViwaLink()
            Unit
        }
        23 -> {
            (receiver as LoginActivity).startGoogle()
            Unit
        }
        else -> {
            (receiver as LoginActivity).finish()
            Unit
        }
    }
  }
}
