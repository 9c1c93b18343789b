/*
 * Restarts ListScrollEffect with the stored object, int and caller flags.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IntArgInvoker implements Function2 {
   public final int $$changed;
   public final int $copiedNumber;
   public final x.q_2 $number;

   public IntArgInvoker(x.q_2 number, int copiedNumber, int changed) {
      this.$number = number;
      this.$copiedNumber = copiedNumber;
      this.$$changed = changed;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      // Bit 0 of the stored flags is set before updateChangedFlags, so a stored 0 reaches it as 1
      // and a stored 4 as 5.
      SubtitleUiKt.ListScrollEffect(this.$number, this.$copiedNumber, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
      return Unit.INSTANCE;
   }
}
