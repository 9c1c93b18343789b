/*
 * A zero-argument wrapper that calls a one-argument callback with a fixed step chosen by $arity.
 */
package app.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SeekDirectionCallback implements Function0 {
   // 0 seeks backwards, otherwise forwards.
   public final int $arity;
   public final Function1 callback;

   public SeekDirectionCallback(Function1 callback, int arity) {
      this.$arity = arity;
      this.callback = callback;
   }

   public final Object invoke() {
      switch (this.$arity) {
         case 0:
            // -1 and 1 are boxed to Integer before they reach the Function1.
            this.callback.invoke(-1);
            break;
         default:
            this.callback.invoke(1);
      }

      return Unit.INSTANCE;
   }
}
