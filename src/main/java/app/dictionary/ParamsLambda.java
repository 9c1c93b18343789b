/*
 * Keeps every argument of one RiveMoodCard call so that invoke can call it again with a new
 * composer. invoke takes the composer and an Integer, sets bit 0 of the saved changed bits and
 * passes defaultBits on unchanged.
 */
package app.dictionary;

/**
 * Recomposition lambda that calls {@link MoodAnimationKt#RiveMoodCard} again
 * with the captured arguments and updated {@code changed} flags.
 */
public final class ParamsLambda implements W3.d_2 {
    /**
     * changedBits and defaultBits are kept apart: only changedBits is altered before the call.
     */
    public final int changedBits;
    public final int defaultBits;
    public final MoodType state;
    public final float scale;
    public final f0.p_2 style;
    public final boolean enabled;
    public final String label;
    public final int flags;

    public ParamsLambda(MoodType state, float scale, f0.p_2 style, boolean enabled,
                        String label, int flags, int changedBits, int defaultBits) {
        this.state = state;
        this.scale = scale;
        this.style = style;
        this.enabled = enabled;
        this.label = label;
        this.flags = flags;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object composer, Object p2) {
        T.o_2 composerParam = (T.o_2) composer;
        ((Integer) p2).getClass();
        // Bit 0 is forced on before T.b_2.B is applied. For example, a saved 6 becomes 7, and a
        // saved 7 stays 7.
        int updatedChanged = T.b_2.B(changedBits | 1);
        MoodAnimationKt.RiveMoodCard(
                state, scale, style, enabled, label, flags,
                composerParam, updatedChanged, defaultBits);
        return I3.p_2.a;
    }
}
