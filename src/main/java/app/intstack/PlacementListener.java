/*
 * Node callback that receives a node's coordinator when it is placed.
 */
package app.intstack;

public interface PlacementListener extends NodeCallback {
    void onPlaced(NodeCoordinator coordinator);
}
