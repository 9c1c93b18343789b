/*
 * Mutable set of transform settings whose constructor sets both scales to 1, camera distance to 8
 * and the origin to TransformOrigins.center, leaving offsets at 0.
 */
package app.intstack;

import graphics.TransformOrigins;

public final class SizeConfig {
    public float cameraDistance;
    public float offsetX;
    public float offsetY;
    public float scaleX;
    public float scaleY;
    public long transformOrigin;

    public SizeConfig() {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.cameraDistance = 8.0f;
        int originFlags = TransformOrigins.flags;
        long defaultTransformOrigin = TransformOrigins.center;
        this.transformOrigin = defaultTransformOrigin;
    }
}
