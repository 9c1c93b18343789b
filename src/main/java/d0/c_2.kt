/*
 * Child of a parent o. The constructor calls o.k(), and o.l() is called at most once afterwards,
 * from c() or from a successful w(), with p as the guard. w() acts only while o's m and c are both
 * false, and otherwise returns g_2(this). Under the n_2.c lock it either returns a non-h_2.b
 * result from z unchanged, or hands its modified set, id, pinned count and k_2 list to o and
 * returns h_2.b.
 */
package d0

import l.F_2

class c_2(
    id: Long,
    idSet: k,
    callback: W3.b_2?,
    secondCallback: W3.b_2?,
    @JvmField val o: b_2,
) : b_2(id, idSet, callback, secondCallback) {

    @JvmField
    var p = false

    init {
        o.k()
    }

    override fun c() {
        // Once c is true, a second c() does nothing.
        if (!c) {
            super.c()
            if (!p) {
                p = true
                o.l()
            }
        }
    }

    // Folds this child's state into the parent `o`; fails once the parent is finished.
    override fun w(): r_2 {
        val parent = this.o
        if (!parent.m && !parent.c) {
            val modified: F_2? = h
            val currentId = b
            // The merges are computed before taking the lock, and only when there is a modified
            // set.
            val merges = if (modified != null) n_2.c(parent.g(), this, this.o.d()) else null
            synchronized(n_2.c) {
                n_2.d(this)
                if (modified != null && modified.d != 0) {
                    val result = z(this.o.g(), modified, merges, this.o.d())
                    // Returning early skips setting m and calling o.l(), so the child stays open.
                    if (result != h_2.b) {
                        return result
                    }
                    val parentModified = this.o.x()
                    if (parentModified != null) {
                        // If the parent has its own set from x(), the child's set is added to it.
                        // Otherwise the parent takes the child's set and h is cleared.
                        parentModified.k(modified)
                    } else {
                        this.o.C(modified)
                        h = null
                    }
                } else {
                    a()
                }
                if (this.o.g() < currentId) {
                    this.o.v()
                }
                val target: f_2 = this.o
                target.r(target.d().c(currentId).a(j))
                this.o.A(currentId)
                val pinnedParent = this.o
                val pinned = this.d
                // Resetting d to -1 makes the pinned count move to the parent only once. A
                // negative value moves nothing.
                this.d = -1
                if (pinned >= 0) {
                    pinnedParent.k_2 = pinnedParent.k_2 + pinned
                }
                this.o.B(j)
                val receiver = this.o
                val own = this.k_2
                if (own.isNotEmpty()) {
                    val existing = receiver.k_2
                    // The parent's entries come first, then the child's.
                    receiver.k_2 = if (existing.isNotEmpty()) existing + own else own
                }
            }
            m = true
            if (!p) {
                p = true
                this.o.l()
            }
            return h_2.b
        }
        return g_2(this)
    }
}
