/*
 * Kind 1 tests whether a View's id equals id; every other kind looks the id up through a
 * FocusTarget.
 */
package app.focus

import android.view.View

class ViewIdPredicate(
    private val id: Int,
    private val kind: Int,
) : (Any) -> Any? {

    override fun invoke(p1: Any): Any? {
        return when (kind) {
            0 -> (p1 as FocusTarget).findById(id)
            1 -> (p1 as View).id == id
            else -> (p1 as FocusTarget).findById(id)
        }
    }

}
