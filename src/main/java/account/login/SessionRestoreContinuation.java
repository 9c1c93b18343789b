/*
 * Resumption frame for AuthManager.syncBoxWords, which is called statically with this frame each
 * time the coroutine resumes.
 */
package account.login;

import app.subtitles.SubtitleApiClient;

import java.util.HashSet;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.IntCompanionObject;

public final class SessionRestoreContinuation extends ContinuationImpl {
    public SubtitleApiClient repository;
    public Object result;
    public int label;
    public HashSet restoredIds;
    public int iteration;

    public SessionRestoreContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override  // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= IntCompanionObject.MIN_VALUE;
        AuthManager instance = AuthManager.INSTANCE;
        // The result is returned as is, with no suspension check or Result wrapping, and nothing
        // here catches exceptions thrown by syncBoxWords.
        return AuthManager.syncBoxWords(this);
    }
}
