/*
 * Restarts IoUtils.showSheet with eleven stored arguments and two flag words. Only the first flag
 * word gets bit 0 set and goes through updateChangedFlags, and the second is passed unchanged.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.captions.CaptionController;
import app.playback.SubtitleColor;
import app.playback.SubtitleStyle;
import app.ui.IoUtils;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SheetInvoker implements Function2 {
   public final Set $systemUiController;
   public final int $translatedPhrase;
   public final W3.f_2 $translatedText;
   public final int $$changed1;
   public final boolean $menuUiState;
   public final f0.p_2 $onSelect;
   public final int $menuPhase;
   public final SubtitleStyle $onDone;
   public final int $$changed;
   public final SubtitleColor $onDismiss;
   public final boolean $modifier;
   public final CaptionController $title;
   public final b4.d_2 $currentView;

   public SheetInvoker(CaptionController title, int translatedPhrase, SubtitleStyle onDone, Set systemUiController, boolean menuUiState, b4.d_2 currentView, W3.f_2 translatedText, f0.p_2 onSelect, boolean modifier, int menuPhase, SubtitleColor onDismiss, int changed, int changed1) {
      this.$title = title;
      this.$translatedPhrase = translatedPhrase;
      this.$onDone = onDone;
      this.$systemUiController = systemUiController;
      this.$menuUiState = menuUiState;
      this.$currentView = currentView;
      this.$translatedText = translatedText;
      this.$onSelect = onSelect;
      this.$modifier = modifier;
      this.$menuPhase = menuPhase;
      this.$onDismiss = onDismiss;
      this.$$changed = changed;
      this.$$changed1 = changed1;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      // For example, a stored 0 becomes updateChangedFlags(1).
      int changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
      // The fields are passed in the constructor's parameter order, not their declaration order.
      // Names such as $systemUiController and $modifier do not say what the Set and the boolean
      // hold, so map them by position.
      IoUtils.showSheet(this.$title, this.$translatedPhrase, this.$onDone, this.$systemUiController, this.$menuUiState, this.$currentView, this.$translatedText, this.$onSelect, this.$modifier, this.$menuPhase, this.$onDismiss, composer, changed, this.$$changed1);
      return Unit.INSTANCE;
   }
}
