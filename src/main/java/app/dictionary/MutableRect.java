package app.dictionary;

/**
 * Rectangle given by its four edges; only {@code kind} 1 formats itself as
 * "MutableRect(...)".
 */
public final class MutableRect {
    public final int kind;
    public float left;
    public float top;
    public float right;
    public float bottom;

    // Constructor 1: MutableRect() — default
    public MutableRect() {
        // kind 1 marks the no-arg form, the only one toString formats; all edges start at zero, so
        // isEmpty is true.
        this.kind = 1;
        left = 0.0F;
        top = 0.0F;
        right = 0.0F;
        bottom = 0.0F;
    }

    // Constructor 2: MutableRect(float, float, float, float)
    public MutableRect(float left, float top, float right, float bottom) {
        this.kind = 0;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // Intersects this rectangle with the given edges.
    public void include(float l, float t, float r, float b) {
        // Edges only move inward. (0,0,10,10) with (5,5,20,20) gives (5,5,10,10); once empty, it
        // stays empty.
        left = Math.max(l, left);
        top = Math.max(t, top);
        right = Math.min(r, right);
        bottom = Math.min(b, bottom);
    }

    public boolean isEmpty() {
        float l = left;
        float r = right;
        float topV = top;
        float bottomV = bottom;
        // Zero width or height counts as empty.
        return (l >= r | topV >= bottomV);
    }

    @Override
    public String toString() {
        if (kind != 1) {
            return super.toString();
        }
        return "MutableRect(" + c3.a_2.H(left) + ", "
            + c3.a_2.H(top) + ", "
            + c3.a_2.H(right) + ", "
            + c3.a_2.H(bottom) + ")";
    }
}
