/*
 * Dispatches on kind. Kind 0 turns a key event into a focus direction and tries to move Compose
 * focus. If that fails, it falls back to an Android FocusFinder search, and then to clearing focus
 * and retrying the move. Kind 1 runs a callback on the view's handler thread. Any other kind
 * builds a Viewer from the view, its text input service and the given scope. The result is a
 * Boolean for kind 0, Unit for kind 1 and the Viewer otherwise.
 */
package app.focus

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import app.input.KeyCodes
import app.input.KeyEventUtils
import app.input.KeyEventWrapper
import app.ui.ComposeRootView
import kotlinx.coroutines.CoroutineScope

class FocusKeyHandler(
    private val view: ComposeRootView,
    private val kind: Int,
) : (Any) -> Any {
    override fun invoke(input: Any): Any {
        when (kind) {
            0 -> {
                val keyEvent = (input as KeyEventWrapper).event
                val code = KeyEventUtils.keyCode(keyEvent)
                // Up and Shift+Tab both give 2, Down and Tab give 1, both Enter keys give 5, Page
                // Up and Page Down give 6, Home, End and Break give 7, and Escape and Space give
                // 8; any other key returns false.
                val d2 = when {
                    KeyCodes.matches(
                        code,
                        KeyCodes.CURSOR_UP
                    ) -> FocusDirection(2)

                    KeyCodes.matches(
                        code,
                        KeyCodes.CURSOR_DOWN
                    ) -> FocusDirection(1)

                    KeyCodes.matches(
                        code,
                        KeyCodes.TAB
                    ) -> FocusDirection(if (keyEvent.isShiftPressed) 2 else 1)

                    KeyCodes.matches(
                        code,
                        KeyCodes.CURSOR_LEFT
                    ) -> FocusDirection(4)

                    KeyCodes.matches(
                        code,
                        KeyCodes.CURSOR_RIGHT
                    ) -> FocusDirection(3)

                    KeyCodes.matches(
                        code,
                        KeyCodes.ENTER
                    ) -> FocusDirection(5)

                    KeyCodes.matches(
                        code,
                        KeyCodes.NUMPAD_ENTER
                    ) -> FocusDirection(5)

                    KeyCodes.matches(
                        code,
                        KeyCodes.PAGE_UP
                    ) -> FocusDirection(6)

                    KeyCodes.matches(
                        code,
                        KeyCodes.PAGE_DOWN
                    ) -> FocusDirection(6)

                    KeyCodes.matches(
                        code,
                        KeyCodes.MOVE_HOME
                    ) -> FocusDirection(7)

                    KeyCodes.matches(
                        code,
                        KeyCodes.MOVE_END
                    ) -> FocusDirection(7)

                    KeyCodes.matches(
                        code,
                        KeyCodes.BREAK
                    ) -> FocusDirection(7)

                    KeyCodes.matches(
                        code,
                        KeyCodes.ESCAPE
                    ) -> FocusDirection(8)

                    KeyCodes.matches(
                        code,
                        KeyCodes.SPACE
                    ) -> FocusDirection(8)

                    else -> null
                } ?: return false
                val a2 = d2.value
                // A mapped key is still left unhandled unless its action is 2.
                if (KeyEventUtils.action(keyEvent) != 2) {
                    return false
                }
                // A null search direction skips the FocusFinder fallback below.
                val searchDir = FocusTraversal.toSearchDirection(a2)
                val embeddedViewFocusRect = view.embeddedViewFocusRect
                val lambda = FocusSearchLambda(d2, 1)
                val moved = (view.focusOwner as FocusOwnerImpl).moveFocus(
                    a2, embeddedViewFocusRect, lambda
                )
                // A null result is treated like success.
                if (moved ?: true) {
                    return true
                }
                // Only directions 1 and 2 get the fallback search; other directions stop here
                // unhandled.
                if (!(a2 == 1 || a2 == 2)) {
                    return false
                }
                if (searchDir != null) {
                    val finder = FocusFinder.localInstance.get()!!
                    var found: View? = view
                    // Keep searching past views nested inside this view.
                    while (found != null) {
                        // Stops at null, at this view, or at a view outside it; a view nested
                        // inside this one restarts the search from itself.
                        found = finder.findNextFocus(view.rootView as ViewGroup, found, searchDir)
                        if (found == null || found == view) break
                        if (!isDescendant(found, view)) break
                    }
                    val foundFinal =
                        found?.takeIf { it != view }
                    if (foundFinal != null) {
                        // Needs the embedded focus rect, which is moved from this view's
                        // coordinates into the found view's coordinates by way of the root.
                        val r = embeddedViewFocusRect?.let { RectUtils.toAndroidRect(it) }
                            ?: throw IllegalStateException("Invalid rect")
                        (view.rootView as ViewGroup).offsetDescendantRectToMyCoords(view, r)
                        (view.rootView as ViewGroup).offsetRectIntoDescendantCoords(foundFinal, r)
                        // If the found view lies in the search direction relative to that rect,
                        // the key is reported handled without moving Compose focus.
                        if (FocusTraversal.isInDirection(foundFinal, searchDir, r)) {
                            return true
                        }
                    }
                }
                // Failing to clear focus still reports the key as handled.
                val clearResult = (view.focusOwner as FocusOwnerImpl).clearFocus(
                    a2, focusDown = false, forcedClear = false
                )
                if (!clearResult) {
                    return true
                }
                // Retries the move with no rect and the other lambda kind; a null result again
                // counts as handled.
                val r2 = (view.focusOwner as FocusOwnerImpl).moveFocus(
                    a2, null, FocusSearchLambda(d2, 0)
                )
                return r2 ?: true
            }

            1 -> {
                // Runs the action at once when called on the handler's looper thread and otherwise
                // posts it. With no handler, it runs only if the calling thread has no looper;
                // otherwise the post is skipped.
                val action = input as (() -> Unit)
                val h = view.handler
                if (h?.looper === Looper.myLooper()) action.invoke()
                else view.handler?.post(app.compose.lambdas.PostedAction(action, 0))
                return Unit
            }

            else -> return app.focus.Viewer(
                view,
                view.textInputService,
                input as CoroutineScope
            )
        }
    }

    private companion object {
        /**
         * True only if root is a strict ancestor of v; v itself never matches because the walk
         * starts at its parent.
         */
        fun isDescendant(v: View, root: View): Boolean {
            var c: ViewParent? = v.parent
            while (c != null) {
                if (c === root) return true
                c = c.parent
            }
            return false
        }
    }
}
