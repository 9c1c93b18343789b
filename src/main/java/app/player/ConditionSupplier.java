/*
 * A zero-argument function over a stored coroutine scope, whose result depends on $arity.
 */
package app.player;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class ConditionSupplier implements Function0 {
   // 0 reports whether the scope is no longer active, otherwise wraps its context.
   public final int $arity;
   public final CoroutineScope $this$debounce;

   public ConditionSupplier(CoroutineScope $this$debounce, int arity) {
      this.$arity = arity;
      this.$this$debounce = $this$debounce;
   }

   public final Object invoke() {
      switch (this.$arity) {
         case 0:
            // Returns the negation of g4.A_2.r applied to the scope, boxed as a Boolean.
            return !g4.A_2.r(this.$this$debounce);
         default:
            // Any other arity passes the scope's coroutine context to o.d_2.j and returns its
            // result.
            return o.d_2.j(this.$this$debounce.getCoroutineContext());
      }
   }
}
