/*
 * Resumes a suspended downloadSubtitle call: invokeSuspend stores the resumed value in result,
 * sets the sign bit of state, then calls downloadSubtitle again with id 0L and this object as
 * continuation.
 */
package app.dictionary;

import app.subtitles.SubtitleApiClient;

/**
 * Continuation of {@link SubtitleApiClient#downloadSubtitle}.
 */
public final class DownloadSubtitleContinuation extends P3.c_2 {
    public final SubtitleApiClient client;
    public long subtitleId;
    public Object result;
    public int state;

    public DownloadSubtitleContinuation(SubtitleApiClient client, P3.c_2 completion) {
        super(completion);
        this.client = client;
    }

    @Override
    public final Object invokeSuspend(Object a) {
        this.result = a;
        // Only the sign bit changes. For example, a state of 1 becomes 0x80000001, so the lower
        // bits still hold what they held before.
        this.state |= Integer.MIN_VALUE;
        return client.downloadSubtitle(0L, this);
    }
}
