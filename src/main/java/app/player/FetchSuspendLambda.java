/*
 * A suspend lambda that looks up the watch entry for a media item in the view model's database, in
 * one of two modes chosen by $arity. create copies the captured view model and media info into a
 * fresh instance with the same arity. invoke calls create and then runs invokeSuspend with Unit,
 * and invokeSuspend does the lookup without ever suspending.
 */
package app.player;

import app.playback.WatchEntry;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class FetchSuspendLambda extends SuspendLambda implements Function2 {
   // 0 returns the subtitle id of the stored entry, otherwise the entry itself.
   public final int $arity;
   public final PlayerViewModel player;
   public final MediaInfo mediaInfo;

   public FetchSuspendLambda(PlayerViewModel player, MediaInfo mediaInfo, Continuation continuation, int arity) {
      super(2, continuation);
      this.$arity = arity;
      this.player = player;
      this.mediaInfo = mediaInfo;
   }

   /**
    * The value argument is not captured, so each start gets its own instance bound to the given
    * continuation.
    */
   public final Continuation create(Object value, Continuation continuation) {
      Object created;
      switch (this.$arity) {
         case 0:
            created = new FetchSuspendLambda(this.player, this.mediaInfo, continuation, 0);
            break;
         default:
            created = new FetchSuspendLambda(this.player, this.mediaInfo, continuation, 1);
      }

      return (Continuation)created;
   }

   public final Object invoke(Object p1, Object p2) {
      Object result;
      switch (this.$arity) {
         case 0:
            // Both branches are identical, and the new instance's own arity decides the result
            // inside invokeSuspend.
            result = ((FetchSuspendLambda)this.create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
            break;
         default:
            result = ((FetchSuspendLambda)this.create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
      }

      return result;
   }

   public final Object invokeSuspend(Object result) {
      PlayerViewModel player = this.player;
      MediaInfo mediaInfo = this.mediaInfo;
      switch (this.$arity) {
         case 0: {
            Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            // Rethrows if the lambda was resumed with a failure result. There is no suspension
            // point, so the COROUTINE_SUSPENDED marker is read but never returned.
            ResultKt.throwOnFailure(result);
            WatchEntry entry = player.database.find(mediaInfo.key);
            // A missing entry yields null rather than a subtitle id.
            return entry != null ? entry.subtitleId : null;
         }
         default: {
            Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            ResultKt.throwOnFailure(result);
            return player.database.find(mediaInfo.key);
         }
      }
   }
}
