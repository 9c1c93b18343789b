package app.player;

import app.matroska.Cue;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Sets the view model's repeat range to the captured cue; both arity branches make the same call.
 */
public final class StateSetterRunnable implements Function0 {
   public final Cue $other;
   public final int $arity;
   public final PlayerViewModel $value;

   /**
    * The cue is held by reference and read only when invoked.
    */
   public StateSetterRunnable(PlayerViewModel $value, Cue $other, int arity) {
      this.$arity = arity;
      this.$value = $value;
      this.$other = $other;
   }

   public final Object invoke() {
      switch (this.$arity) {
         case 0:
            this.$value.setRepeatRange(this.$other);
            break;
         default:
            this.$value.setRepeatRange(this.$other);
      }

      return Unit.INSTANCE;
   }
}
