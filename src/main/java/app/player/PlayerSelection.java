/*
 * Immutable pair of a selected index and an enabled flag; the constructor's kind argument becomes
 * enabled.
 */
package app.player;

public final class PlayerSelection {
    public final boolean enabled;
    public final int index;

    public PlayerSelection(int selected, boolean kind) {
        super();
        this.index = selected;
        this.enabled = kind;
    }
}
