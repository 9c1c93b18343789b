/*
 * Reports attachment as whether the scope's node is active; the mutable coordinator field plays no
 * part in isAttached.
 */
package app.intstack;

import layout.MeasurableNode;

public final class ScopeAttachCheck implements AttachCheck {
    public MeasurableNode coordinator;
    public final ModifierScope scope;

    public ScopeAttachCheck(MeasurableNode coordinator, ModifierScope scope) {
        this.coordinator = coordinator;
        this.scope = scope;
    }

    @Override // app.intstack.AttachCheck
    public final boolean isAttached() {
        return this.scope.getNode().isActive();
    }
}
