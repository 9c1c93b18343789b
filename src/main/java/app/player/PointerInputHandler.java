/*
 * A pointer input handler that starts word selection over subtitle text. On each call it bundles
 * the captured words, callbacks, padding string, two position holders and tracking flag into a new
 * WordSelectionJob, and hands that job with the pointer scope to c.t_2.g. The result is turned
 * into either the suspension marker or Unit.
 */
package app.player;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;

import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function1;

public final class PointerInputHandler implements PointerInputEventHandler {
   public final l0.b_2[] $wordsForEntry;
   public final Function1 $lastIndex;
   public final W3.e_2 $onSubtitleClick;
   public final List $onSubtitleDoubleClick;
   public final String $subtitleWordPadding;
   public final boolean $isTracking;
   public final T.b0_2 $rightX;
   public final T.b0_2 $leftX;

   /**
    * leftX comes before rightX here, and in the same order in WordSelectionJob's arguments.
    */
   public PointerInputHandler(l0.b_2[] wordsForEntry, Function1 lastIndex, W3.e_2 onSubtitleClick, List onSubtitleDoubleClick, String subtitleWordPadding, T.b0_2 leftX, T.b0_2 rightX, boolean isTracking) {
      this.$wordsForEntry = wordsForEntry;
      this.$lastIndex = lastIndex;
      this.$onSubtitleClick = onSubtitleClick;
      this.$onSubtitleDoubleClick = onSubtitleDoubleClick;
      this.$subtitleWordPadding = subtitleWordPadding;
      this.$leftX = leftX;
      this.$rightX = rightX;
      this.$isTracking = isTracking;
   }

   public final Object invoke(PointerInputScope p1, Continuation p2) {
      boolean isTracking = this.$isTracking;
      l0.b_2[] words = this.$wordsForEntry;
      Function1 lastIndex = this.$lastIndex;
      W3.e_2 onSubtitleClick = this.$onSubtitleClick;
      List onSubtitleDoubleClick = this.$onSubtitleDoubleClick;
      String wordPadding = this.$subtitleWordPadding;
      T.b0_2 leftX = this.$leftX;
      T.b0_2 rightX = this.$rightX;
      Object result = c.t_2.g(p1, new WordSelectionJob(words, lastIndex, onSubtitleClick, onSubtitleDoubleClick, wordPadding, leftX, rightX, isTracking, null), p2);
      // The marker is returned unchanged so the coroutine machinery knows the call suspended. Any
      // other result is replaced with Unit.
      if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
         return result;
      } else {
         return Unit.INSTANCE;
      }
   }
}
