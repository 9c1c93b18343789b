/*
 * Resumes a suspended explainPhrase call: invokeSuspend stores the resumed value, sets the sign
 * bit of state, and calls explainPhrase again with two null arguments and this object as its
 * continuation.
 */
package app.dictionary;

import app.subtitles.SubtitleApiClient;
import org.json.JSONException;

/**
 * Continuation of {@link SubtitleApiClient#explainPhrase}.
 */
public final class ExplainPhraseContinuation extends P3.c_2 {
    public final SubtitleApiClient owner;
    public Object result;
    public int state;

    public ExplainPhraseContinuation(SubtitleApiClient owner, P3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object a) throws JSONException {
        this.result = a;
        // The OR sets only the sign bit, so any value already in the lower bits of state is passed
        // on unchanged with this object.
        this.state |= Integer.MIN_VALUE;
        return owner.explainPhrase(null, null, this);
    }
}
