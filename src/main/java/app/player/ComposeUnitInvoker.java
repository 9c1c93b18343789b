/*
 * Restarts SubtitlePanel.SubtitleRow with a found subtitle, three booleans and a selection
 * callback.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.dictionary.FoundSubtitle;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ComposeUnitInvoker implements Function2 {
   public final boolean $changed;
   public final boolean $debugDump;
   public final FoundSubtitle $debug;
   public final boolean $trackIndex;
   public final Function0 $onSelect;

   /**
    * The flags parameter is not kept, and invoke always uses updateChangedFlags(1).
    */
   public ComposeUnitInvoker(FoundSubtitle debug, boolean changed, boolean trackIndex, boolean debugDump, Function0 onSelect, int flags) {
      this.$debug = debug;
      this.$changed = changed;
      this.$trackIndex = trackIndex;
      this.$debugDump = debugDump;
      this.$onSelect = onSelect;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      // The booleans go in as $changed, $trackIndex, $debugDump. That differs from the field
      // declaration order but matches the constructor's parameter order.
      SubtitlePanel.SubtitleRow(this.$debug, this.$changed, this.$trackIndex, this.$debugDump, this.$onSelect, composer, RecomposeScopeImplKt.updateChangedFlags(1));
      return Unit.INSTANCE;
   }
}
