/*
 * Holds a StateObserver built from the UI scheduler, plus seven SnapshotCallback constants copied
 * from SnapshotCallback's static fields when constructed. drawNode forwards the attach check,
 * block and callback unchanged to the observer's observeReads, so when the block runs and how its
 * reads are handled is decided there.
 */
package app.intstack;

import functions.SingleArgFunction;
import kotlin.jvm.functions.Function0;
import platform.UiScheduler;
import snapshot.StateObserver;

public final class LayoutRegistry {
    public final StateObserver drawCache;
    public final SnapshotCallback flagAttached;
    public final SnapshotCallback flagDrawn;
    public final SnapshotCallback flagPlaced;
    public final SnapshotCallback flagMeasured;
    public final SnapshotCallback flagLayout;
    public final SnapshotCallback flagOwner;
    public final SnapshotCallback flagFocus;

    public LayoutRegistry(UiScheduler scheduler) {
        super();
        this.drawCache = new StateObserver(scheduler);
        this.flagAttached = SnapshotCallback.attached;
        this.flagDrawn = SnapshotCallback.drawn;
        this.flagPlaced = SnapshotCallback.placed;
        this.flagMeasured = SnapshotCallback.measured;
        this.flagLayout = SnapshotCallback.layout;
        this.flagOwner = SnapshotCallback.owner;
        this.flagFocus = SnapshotCallback.focus;
    }

    /**
     * Pure pass-through: no check of attachment or arguments is made here before handing them to
     * observeReads.
     */
    public final void drawNode(AttachCheck attachCheck, SingleArgFunction block, Function0 callback) {
        this.drawCache.observeReads(attachCheck, block, callback);
    }
}
