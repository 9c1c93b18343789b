/*
 * One restart lambda serves three composables. The constructor that is used sets $arity, and
 * invoke switches on it to call ActionButton, LookupContent or MoodEntry again with the stored
 * values. The three Object fields are shared slots whose type depends on the arity, so each
 * constructor and its matching case must agree on which value goes in which slot. Both flag words
 * are stored: only the first gets bit 0 set and passes through updateChangedFlags, and the second
 * is forwarded unchanged.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.dictionary.ContentState;
import app.dictionary.LookupViewModel;
import app.dictionary.MoodType;
import app.dictionary.VocabScreensKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class BlockInvoker implements Function2 {
   // Selects which composable this instance restarts.
   public final int $arity;
   public final Object $onMainScreenButton;
   public final Object $onEntryClick;
   public final Object $mood;
   public final boolean $removeLabel;
   public final int $$changed;
   public final int $$changed1;

   /**
    * Arity 0 puts the label in $mood, the colors object in $onEntryClick and the click handler in
    * $onMainScreenButton.
    */
   public BlockInvoker(String label, boolean removeLabel, m0.r_2 colors, Function0 onClick, int changed, int changed1) {
      this.$arity = 0;
      this.$mood = label;
      this.$removeLabel = removeLabel;
      this.$onEntryClick = colors;
      this.$onMainScreenButton = onClick;
      this.$$changed = changed;
      this.$$changed1 = changed1;
   }

   /**
    * Arity 1 puts the view model in $mood, the state in $onEntryClick and the click handler in
    * $onMainScreenButton.
    */
   public BlockInvoker(LookupViewModel viewModel, ContentState state, Function0 onClick, boolean removeLabel, int changed, int changed1) {
      this.$arity = 1;
      this.$mood = viewModel;
      this.$onEntryClick = state;
      this.$onMainScreenButton = onClick;
      this.$removeLabel = removeLabel;
      this.$$changed = changed;
      this.$$changed1 = changed1;
   }

   /**
    * Arity 2 puts the label in $mood and the mood in $onEntryClick, which is the reverse of the
    * parameter order, and the text in $onMainScreenButton.
    */
   public BlockInvoker(MoodType mood, String label, String text, boolean removeLabel, int changed, int changed1) {
      this.$arity = 2;
      this.$mood = label;
      this.$onEntryClick = mood;
      this.$onMainScreenButton = text;
      this.$removeLabel = removeLabel;
      this.$$changed = changed;
      this.$$changed1 = changed1;
   }

   public final Object invoke(Object p1, Object p2) {
      switch (this.$arity) {
         case 0: {
            String label = (String)this.$mood;
            m0.r_2 colors = (m0.r_2)this.$onEntryClick;
            Function0 onClick = (Function0)this.$onMainScreenButton;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            // Setting bit 0 turns, for example, a stored 6 into 7 before updateChangedFlags
            // adjusts it for the restarted call.
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
            SubtitleScreensKt.ActionButton(label, this.$removeLabel, colors, onClick, composer, changed, this.$$changed1);
            break;
         }
         case 1: {
            LookupViewModel viewModel = (LookupViewModel)this.$mood;
            ContentState state = (ContentState)this.$onEntryClick;
            Function0 onClick = (Function0)this.$onMainScreenButton;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
            VocabScreensKt.LookupContent(viewModel, state, onClick, this.$removeLabel, composer, changed, this.$$changed1);
            break;
         }
         // Any arity other than 0 or 1 lands here, and only the third constructor sets such a
         // value (2).
         default: {
            MoodType mood = (MoodType)this.$onEntryClick;
            String label = (String)this.$mood;
            String text = (String)this.$onMainScreenButton;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
            VocabScreensKt.MoodEntry(mood, label, text, this.$removeLabel, composer, changed, this.$$changed1);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
