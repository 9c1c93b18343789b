/*
 * Resumes a suspended searchSubtitles call: invokeSuspend stores the resumed value, sets the sign
 * bit of state, and calls searchSubtitles again with five null arguments and this object.
 */
package app.dictionary;

import app.subtitles.SubtitleApiClient;

/**
 * Continuation of {@link SubtitleApiClient#searchSubtitles}.
 */
public final class SearchSubtitlesContinuation extends P3.c_2 {
    public final SubtitleApiClient owner;
    public Object result;
    public int state;

    public SearchSubtitlesContinuation(SubtitleApiClient owner, P3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object a) {
        this.result = a;
        // The OR changes only the sign bit of state; the lower bits reach searchSubtitles as they
        // were.
        this.state |= Integer.MIN_VALUE;
        return owner.searchSubtitles(
                null, null, null, null, null, this);
    }
}
