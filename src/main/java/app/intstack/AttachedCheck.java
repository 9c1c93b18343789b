/*
 * Reports attachment by casting the held listener to a ModifierNode and reading its child node's
 * isAttached flag, so the listener must really be a ModifierNode or the cast throws.
 */
package app.intstack;

import modifier.ModifierNode;

public final class AttachedCheck implements AttachCheck {
    public final LayoutNodeListener listener;

    public AttachedCheck(LayoutNodeListener listenerNode) {
        this.listener = listenerNode;
    }

    @Override // app.intstack.AttachCheck
    public final boolean isAttached() {
        return ((ModifierNode) this.listener).child.isAttached;
    }
}
