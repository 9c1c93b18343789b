/*
 * Continuation state for SubtitleUiKt.autoAlignSubtitle. On resume it stores the result, sets the
 * sign bit of resultMask and calls that function again with itself as the continuation.
 */
package app.player;

public final class ResumeContinuation extends P3.ContinuationImpl {
    public x.q_2 flow;
    public int index;
    public Object result;
    public int resultMask;

    public ResumeContinuation(N3.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultMask |= Integer.MIN_VALUE;
        return SubtitleUiKt.autoAlignSubtitle(null, 0, this);
    }
}
