package app.dictionary;

/**
 * Recomposition lambda that calls {@link MoodAnimationKt#DictionaryPanel} again
 * with the captured width and modifier.
 */
public final class BoundsLambda implements W3.d_2 {
    public final float width;
    public final f0.p_2 modifier;

    /**
     * changed is not kept; each recomposition passes T.b_2.B(1) instead.
     */
    public BoundsLambda(float width, f0.p_2 modifier, int changed) {
        this.width = width;
        this.modifier = modifier;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        T.o_2 composer = (T.o_2) p0;
        ((Integer) p1).getClass();
        int updatedChanged = T.b_2.B(1);
        MoodAnimationKt.DictionaryPanel(width, modifier, composer, updatedChanged);
        return I3.p_2.a;
    }
}
