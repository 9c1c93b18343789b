/*
 * Picks the next view to focus inside a ViewGroup for the standard Android focus directions,
 * reusing its Rect and list fields as scratch space. findNextFocus first chooses the group to
 * search, then tries the views chained by PointerScopeHelper.nextView, and only then gathers all
 * focusables for findNextFocusInList. That method orders them with FocusSorter for forward and
 * backward moves, or runs findBestCandidate, a beam comparison through FocusTraversal, for the
 * arrow directions. Because the scratch fields are shared, one call must finish before another
 * starts on the same instance.
 */
package app.focus

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import app.common.DispatchLambda
import app.focus.traversal.FocusTraversal
import app.graphics.RectUtils

class FocusFinder {
    /**
     * Start rect in group coordinates for findNextFocusInList.
     */
    val focusedRect = Rect()

    /**
     * Current best rect during findBestCandidate. It starts just behind the focus so that any real
     * candidate can beat it.
     */
    val searchRect = Rect()

    /**
     * Scratch rect for each candidate, mapped into group coordinates.
     */
    val candidateRect = Rect()

    /**
     * Orders focusables for forward and backward moves; prepare fills its maps, and they must be
     * emptied after each sort.
     */
    val sorter = FocusSorter(DispatchLambda(4, this))

    /**
     * Reused collection list; findNextFocus empties it before and after use.
     */
    val focusables = ArrayList<View>()

    /**
     * Builds the start rect from the focused view's rect mapped into viewGroup, else from
     * oldFocus, else as a zero-size point at a scrolled corner chosen by direction and layout
     * direction.
     */
    fun findNextFocusInList(direction: Int, oldFocus: Rect?, newFocused: View?, viewGroup: ViewGroup, focusables: ArrayList<View>): View? {
        val tempRect = this.focusedRect
        if (newFocused != null) {
            newFocused.getFocusedRect(tempRect)
            viewGroup.offsetDescendantRectToMyCoords(newFocused, tempRect)
        } else if (oldFocus != null) {
            tempRect.set(oldFocus)
        } else if (direction != 1) {
            if (direction != 2) {
                if (direction != 17) {
                    if (direction != 33) {
                        if (direction == 66 || direction == 130) {
                            val scrollY = viewGroup.scrollY
                            val scrollX = viewGroup.scrollX
                            tempRect.set(scrollX, scrollY, scrollX, scrollY)
                        }
                    } else {
                        setRectToBottomRight(viewGroup, tempRect)
                    }
                } else {
                    setRectToBottomRight(viewGroup, tempRect)
                }
            } else if (viewGroup.layoutDirection == 1) {
                setRectToBottomRight(viewGroup, tempRect)
            } else {
                val scrollY = viewGroup.scrollY
                val scrollX = viewGroup.scrollX
                tempRect.set(scrollX, scrollY, scrollX, scrollY)
            }
        } else if (viewGroup.layoutDirection == 1) {
            val scrollY = viewGroup.scrollY
            val scrollX = viewGroup.scrollX
            tempRect.set(scrollX, scrollY, scrollX, scrollY)
        } else {
            setRectToBottomRight(viewGroup, tempRect)
        }
        // Forward and backward ignore geometry: the list is sorted into order and the neighbour of
        // the focused view is taken, wrapping at either end.
        if (direction == 1 || direction == 2) {
            try {
                this.sorter.prepare(focusables, viewGroup)
                focusables.sortWith(this.sorter)
            } finally {
                this.sorter.orderMap.clear()
                this.sorter.linkMap.clear()
                this.sorter.chainHeads.clear()
                this.sorter.visited.clear()
            }
            val size = focusables.size
            var f: View? = null
            // With fewer than two views there is nothing to move to, so the result is null.
            if (size < 2) {
                return null
            }
            when (direction) {
                1 -> {
                    f = if (size >= 2) {
                        if (newFocused != null) {
                            val position = focusables.indexOf(newFocused)
                            // Backward: indexOf finds the focused view, and index 0 or an absent
                            // view wraps to the last. For example, size 5 at position 0 gives
                            // index 4.
                            if (position > 0) focusables[position - 1] else focusables[size - 1]
                        } else {
                            focusables[size - 1]
                        }
                    } else {
                        null
                    }
                }

                2 -> {
                    f = if (size >= 2) {
                        if (newFocused != null) {
                            val position = focusables.lastIndexOf(newFocused)
                            if (position >= 0) {
                                // Forward: position 4 of 5 wraps to index 0, and a view not in the
                                // list also gives index 0.
                                if (position + 1 < size) focusables[position + 1] else focusables[0]
                            } else {
                                focusables[0]
                            }
                        } else {
                            focusables[0]
                        }
                    } else {
                        null
                    }
                }

                17, 33, 66, 130 -> f = findBestCandidate(direction, this.focusedRect, newFocused, viewGroup, focusables)
            }
            return if (f != null) f else focusables[size - 1]
        }
        // Any direction other than 1, 2, 17, 33, 66 or 130 is rejected with
        // IllegalArgumentException.
        return when (direction) {
            17, 33, 66, 130 -> findBestCandidate(direction, tempRect, newFocused, viewGroup, focusables)
            else -> throw IllegalArgumentException("Unknown direction: $direction")
        }
    }

    /**
     * Returns the next focusable view from focused in direction within group, or null if none is
     * found.
     */
    fun findNextFocus(group: ViewGroup, focused: View?, direction: Int): View? {
        var result: View? = null
        // Climbing from focused, the outermost ancestor below group with touchscreenBlocksFocus on
        // a touchscreen device becomes the search root. If focused is not inside group, or no such
        // ancestor exists, group itself is used.
        val useBeamSearch: ViewGroup = run find@{
            if (focused != null && focused !== group) {
                var grandNext = focused.parent
                var fallbackGroup: ViewGroup? = null
                while (grandNext is ViewGroup) {
                    if (grandNext === group) {
                        if (fallbackGroup == null) {
                            break
                        }
                        return@find fallbackGroup
                    } else {
                        val parentGroup: ViewGroup = grandNext
                        if (parentGroup.touchscreenBlocksFocus && focused.context.packageManager.hasSystemFeature("android.hardware.touchscreen")) {
                            fallbackGroup = parentGroup
                        }
                        grandNext = parentGroup.parent
                    }
                }
            }
            return@find group
        }
        var cur: View? = PointerScopeHelper.nextView(focused, useBeamSearch, direction)
        var top = true
        var next: View? = cur
        while (next != null) {
            // A chained view counts only if it is focusable and visible (0), and, in touch mode,
            // also focusable in touch mode.
            if (next.isFocusable && next.visibility == 0 && (!next.isInTouchMode || next.isFocusableInTouchMode)) {
                result = next
                break
            }
            next = PointerScopeHelper.nextView(next, useBeamSearch, direction)
            // cur advances every second step, so meeting next means the chain loops
            if (!top) {
                cur = if (cur != null) PointerScopeHelper.nextView(cur, useBeamSearch, direction) else null
                if (cur == next) break
            }
            top = !top
        }
        if (result != null) {
            return result
        }
        val e = this.focusables
        try {
            e.clear()
            // Below API 26 collection goes through PointerScopeHelper; from API 26 on, the
            // platform addFocusables is used with a touch-mode flag.
            if (Build.VERSION.SDK_INT < 26) {
                PointerScopeHelper.collectFocusables(useBeamSearch, e, useBeamSearch.isInTouchMode)
            } else {
                useBeamSearch.addFocusables(e, direction, if (useBeamSearch.isInTouchMode) View.FOCUSABLES_TOUCH_MODE else View.FOCUSABLES_ALL)
            }
            return if (e.isNotEmpty()) {
                findNextFocusInList(direction, null, focused, useBeamSearch, e)
            } else {
                result
            }
        } finally {
            e.clear()
        }
    }

    /**
     * Scans focusables for the best beam candidate in direction, skipping rectToSearch and group.
     * Returns null if no candidate beats the start.
     */
    fun findBestCandidate(direction: Int, focusedRect: Rect, rectToSearch: View?, group: ViewGroup, focusables: ArrayList<View>): View? {
        var bestCandidate: View? = null
        val r = this.searchRect
        r.set(focusedRect)
        // Offsets the search rect by its size plus one pixel, opposite to the move. For example,
        // for left (17) a 100-wide rect at x 0 moves to x 101, so it lies just behind the focus.
        when (direction) {
            17 -> {
                r.offset(focusedRect.width() + 1, 0)
            }

            33 -> {
                r.offset(0, focusedRect.height() + 1)
            }

            66 -> {
                r.offset(-focusedRect.width() - 1, 0)
            }

            130 -> {
                r.offset(0, -focusedRect.height() - 1)
            }
        }
        val countFocusables = focusables.size
        for (i in 0 until countFocusables) {
            val view = focusables[i]
            if (view != rectToSearch && view != group) {
                val otherRect = this.candidateRect
                view.getFocusedRect(otherRect)
                group.offsetDescendantRectToMyCoords(view, otherRect)
                val weightedDistance = RectUtils.toComposeRect(otherRect)
                val weightedDistance1 = RectUtils.toComposeRect(r)
                val distanceOfTargetRect = RectUtils.toComposeRect(focusedRect)
                val direction2 = FocusTraversal.toFocusDirection(direction)
                // Each winner replaces the search rect, so later candidates compete against the
                // best found so far. A direction with no mapping falls back to value 1.
                if (FocusTraversal.isBetterCandidate(weightedDistance, weightedDistance1, distanceOfTargetRect, direction2?.value ?: 1)) {
                    r.set(otherRect)
                    bestCandidate = view
                }
            }
        }
        return bestCandidate
    }

    companion object {

        @JvmStatic
        fun setRectToBottomRight(viewGroup: ViewGroup, rect: Rect) {
            // Zero-size rect at the bottom-right corner of the visible, scrolled area.
            val bottom = viewGroup.scrollY + viewGroup.height
            val right = viewGroup.scrollX + viewGroup.width
            rect.set(right, bottom, right, bottom)
        }

        @JvmField
        val sortOrder = SortOrderComparator(1)
    }
}
