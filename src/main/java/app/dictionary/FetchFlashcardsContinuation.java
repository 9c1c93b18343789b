/*
 * Resumes a suspended fetchFlashcards call: invokeSuspend stores the resumed value, sets the sign
 * bit of state, and calls fetchFlashcards with 0, 0 and this object, which also carries offset and
 * limit.
 */
package app.dictionary;

import app.subtitles.SubtitleApiClient;

/**
 * Continuation of {@link SubtitleApiClient#fetchFlashcards}.
 */
public final class FetchFlashcardsContinuation extends P3.c_2 {
    public final SubtitleApiClient client;
    public Object result;
    public int state;
    public int offset;
    public int limit;

    public FetchFlashcardsContinuation(SubtitleApiClient client, P3.c_2 completion) {
        super(completion);
        this.client = client;
    }

    @Override
    public final Object invokeSuspend(Object a) {
        this.result = a;
        // The OR sets only the sign bit of state. The offset and limit fields are not touched
        // here.
        this.state |= Integer.MIN_VALUE;
        return client.fetchFlashcards(0, 0, this);
    }
}
