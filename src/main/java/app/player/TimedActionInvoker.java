/*
 * Restarts TokenText with a token, a style object, two booleans, a position and a click callback.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TimedActionInvoker implements Function2 {
   public final boolean $isPlaying;
   public final Token $jumpUrl;
   public final Function1 $onClick;
   public final long $position;
   public final boolean $isLandscape;
   public final P0.P_2 $isMenuVisible;

   /**
    * The changed parameter is not stored, and invoke always passes updateChangedFlags(1), so no
    * caller flags reach the restarted call.
    */
   public TimedActionInvoker(Token jumpUrl, P0.P_2 isMenuVisible, boolean isPlaying, boolean isLandscape, long position, Function1 onClick, int changed) {
      this.$jumpUrl = jumpUrl;
      this.$isMenuVisible = isMenuVisible;
      this.$isPlaying = isPlaying;
      this.$isLandscape = isLandscape;
      this.$position = position;
      this.$onClick = onClick;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      Token token = this.$jumpUrl;
      P0.P_2 style = this.$isMenuVisible;
      boolean playing = this.$isPlaying;
      boolean landscape = this.$isLandscape;
      long position = this.$position;
      Function1 onClick = this.$onClick;
      // The argument order follows the constructor, with the style object in second place.
      SubtitleTextKt.TokenText(token, style, playing, landscape, position, onClick, composer, RecomposeScopeImplKt.updateChangedFlags(1));
      return Unit.INSTANCE;
   }
}
