/*
 * Continuation frame for PlayerViewModel.awaitCaptionLoad, holding only the resume result and the
 * state label.
 */
package app.player;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationForZ extends ContinuationImpl {
   public final PlayerViewModel this$0;
   public Object result;
   public int label;

   public ContinuationForZ(PlayerViewModel owner, Continuation continuation) {
      super(continuation);
      this.this$0 = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Flags the state machine as resumed.
      this.label |= Integer.MIN_VALUE;
      // Resumes by calling awaitCaptionLoad on the owning view model with this frame as its
      // continuation.
      return this.this$0.awaitCaptionLoad(null, this);
   }
}
