/*
 * Continuation frame for PlayerViewModel.fetchSubtitles. It holds the resume result, the state
 * label and two extra fields, and on resumption it re-enters fetchSubtitles with itself as the
 * continuation.
 */
package app.player;

import app.matroska.SubtitleTrack;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationForE extends ContinuationImpl {
   public final PlayerViewModel owner;
   public Object result;
   public int label;
   public MediaInfo L$1;
   public SubtitleTrack stateHolder;

   public ContinuationForE(PlayerViewModel owner, Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Flags the state machine as resumed.
      this.label |= Integer.MIN_VALUE;
      return PlayerViewModel.fetchSubtitles(this.owner, null, this);
   }
}
