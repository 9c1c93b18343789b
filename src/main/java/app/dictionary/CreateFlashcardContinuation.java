/*
 * Resumes a suspended createFlashcard call: invokeSuspend saves the value it was resumed with in
 * result, flags state, and calls createFlashcard again with two null arguments and this object as
 * its continuation.
 */
package app.dictionary;

import app.subtitles.SubtitleApiClient;
import org.json.JSONException;

/**
 * Continuation of {@link SubtitleApiClient#createFlashcard}.
 */
public final class CreateFlashcardContinuation extends P3.c_2 {
    public final SubtitleApiClient owner;
    public int state;
    public Object result;

    public CreateFlashcardContinuation(SubtitleApiClient owner, P3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object a) throws JSONException {
        this.result = a;
        // OR-ing Integer.MIN_VALUE sets only the sign bit and keeps the lower bits of state; it
        // has to happen before the call below, which receives this object.
        this.state |= Integer.MIN_VALUE;
        return owner.createFlashcard(null, null, this);
    }
}
