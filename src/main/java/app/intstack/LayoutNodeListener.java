/*
 * A NodeCallback that adds a single no-argument onChanged notification.
 */
package app.intstack;

public interface LayoutNodeListener extends NodeCallback {
    void onChanged();
}
