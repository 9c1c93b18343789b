/*
 * Node callback told when a node is attached and when measuring completes.
 */
package app.intstack;

public interface MeasureListener extends NodeCallback {
    void onNodeAttached(NodeHandle node);
    void onMeasureComplete();
}
