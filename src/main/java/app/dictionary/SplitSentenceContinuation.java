/*
 * Resumes a suspended splitSentence call: invokeSuspend stores the resumed value, sets the sign
 * bit of state, and calls splitSentence with null text and this object. HttpException and
 * JSONException from that call pass straight through.
 */
package app.dictionary;

import app.subtitles.SubtitleApiClient;
import org.json.JSONException;

/**
 * Continuation of {@link SubtitleApiClient#splitSentence}.
 */
public final class SplitSentenceContinuation extends P3.c_2 {
    public final SubtitleApiClient owner;
    public String text;
    public Object result;
    public int state;

    public SplitSentenceContinuation(SubtitleApiClient owner, P3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object a) throws HttpException, JSONException {
        this.result = a;
        // Only the sign bit of state is set. The text field is kept on this object and is not read
        // here.
        this.state |= Integer.MIN_VALUE;
        return owner.splitSentence(null, this);
    }
}
