/*
 * A restart lambda for two composables that share fields: arity 0 re-runs CueLabel and arity 1
 * re-runs ChipItem. The two int fields swap roles. For CueLabel, $trackerScope is the index
 * argument and $result holds the flags. For ChipItem, $trackerScope holds the flags and $result is
 * a defaults mask passed unchanged.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.dictionary.ChipUi;
import app.dictionary.VocabScreensKt;
import app.playback.SubtitleColor;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class StringArgInvoker implements Function2 {
   // Selects which composable this instance restarts.
   public final int $arity;
   public final boolean $isDynamic;
   public final Object $chip;
   public final int $trackerScope;
   public final Object $registerCleanup;
   public final int $result;

   /**
    * This constructor is declared first but sets arity 1.
    */
   public StringArgInvoker(ChipUi chip, boolean isDynamic, Function0 onClick, int changed, int defaults) {
      this.$arity = 1;
      this.$chip = chip;
      this.$isDynamic = isDynamic;
      this.$registerCleanup = onClick;
      this.$trackerScope = changed;
      this.$result = defaults;
   }

   public StringArgInvoker(String label, boolean isDynamic, int index, SubtitleColor placement, int changed) {
      this.$arity = 0;
      this.$chip = label;
      this.$isDynamic = isDynamic;
      this.$trackerScope = index;
      this.$registerCleanup = placement;
      this.$result = changed;
   }

   public final Object invoke(Object p1, Object p2) {
      switch (this.$arity) {
         case 0: {
            String label = (String)this.$chip;
            SubtitleColor placement = (SubtitleColor)this.$registerCleanup;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            // For example, stored flags of 8 become 9 before updateChangedFlags.
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$result | 1);
            SubtitleUiKt.CueLabel(label, this.$isDynamic, this.$trackerScope, placement, composer, changed);
            break;
         }
         default: {
            ChipUi chip = (ChipUi)this.$chip;
            Function0 onClick = (Function0)this.$registerCleanup;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$trackerScope | 1);
            VocabScreensKt.ChipItem(chip, this.$isDynamic, onClick, composer, changed, this.$result);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
