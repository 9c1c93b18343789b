package app.player;

import app.matroska.Cue;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Sets the view model's repeat range to the captured cue; both variant branches make the same call.
 */
public final class RepeatCueAction implements Function0 {
   public final Cue cue;
   public final int variant;
   public final PlayerViewModel player;

   /**
    * The cue is held by reference and read only when invoked.
    */
   public RepeatCueAction(PlayerViewModel player, Cue cue, int variant) {
      this.variant = variant;
      this.player = player;
      this.cue = cue;
   }

   public final Object invoke() {
      switch (this.variant) {
         case 0:
            this.player.setRepeatRange(this.cue);
            break;
         default:
            this.player.setRepeatRange(this.cue);
      }

      return Unit.INSTANCE;
   }
}
