/*
 * Continuation frame for PlayerViewModel.onMediaLoaded. Here outputFilePicker acts as the state
 * label and inputFilePicker is the owning view model.
 */
package app.player;

import app.playback.WatchEntry;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationForF extends ContinuationImpl {
   public WatchEntry L$1;
   public Object result;
   public final PlayerViewModel inputFilePicker;
   public int outputFilePicker;
   public MediaInfo mediaInfo;

   public ContinuationForF(PlayerViewModel owner, Continuation continuation) {
      super(continuation);
      this.inputFilePicker = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Flags the state machine as resumed.
      this.outputFilePicker |= Integer.MIN_VALUE;
      // Resumes by calling onMediaLoaded again with this frame as its continuation.
      return PlayerViewModel.onMediaLoaded(this.inputFilePicker, null, null, this);
   }
}
