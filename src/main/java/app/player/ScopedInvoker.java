/*
 * Restarts the CueItem composable with ten stored values and the caller's change flags. The local
 * copies in invoke rename the fields to the roles CueItem gives them: view model, host, settings,
 * cue, tooltip text, repeat mode, the set of next cues and the library callback.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.matroska.Cue;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ScopedInvoker implements Function2 {
   public final PlayerHost $tapBehavior;
   public final Cue $activeRangeStart;
   public final SubtitleSettings $playerState;
   public final PlayerViewModel $this_SubtitleScreen;
   public final String $tooltipText;
   public final String $repeatMode;
   public final Set $nextCueToActivate;
   public final int $$changed;
   public final b4.d_2 $doubleTapBehavior;
   public final Function0 $onOpenLibrary;
   public final W3.f_2 $activeFileState;

   public ScopedInvoker(PlayerViewModel this_SubtitleScreen, PlayerHost tapBehavior, SubtitleSettings playerState, Cue activeRangeStart, String tooltipText, String repeatMode, Set nextCueToActivate, b4.d_2 doubleTapBehavior, W3.f_2 activeFileState, Function0 onOpenLibrary, int changed) {
      this.$this_SubtitleScreen = this_SubtitleScreen;
      this.$tapBehavior = tapBehavior;
      this.$playerState = playerState;
      this.$activeRangeStart = activeRangeStart;
      this.$tooltipText = tooltipText;
      this.$repeatMode = repeatMode;
      this.$nextCueToActivate = nextCueToActivate;
      this.$doubleTapBehavior = doubleTapBehavior;
      this.$activeFileState = activeFileState;
      this.$onOpenLibrary = onOpenLibrary;
      this.$$changed = changed;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      PlayerViewModel viewModel = this.$this_SubtitleScreen;
      PlayerHost args = this.$tapBehavior;
      SubtitleSettings settings = this.$playerState;
      Cue cue = this.$activeRangeStart;
      String tooltipText = this.$tooltipText;
      String repeatMode = this.$repeatMode;
      Set nextCues = this.$nextCueToActivate;
      b4.d_2 doubleTapBehavior = this.$doubleTapBehavior;
      W3.f_2 activeFileState = this.$activeFileState;
      Function0 onOpenLibrary = this.$onOpenLibrary;
      // The field names do not follow CueItem's parameters, so only the position in this call
      // decides the mapping. Bit 0 of the stored flags is set before updateChangedFlags, so for
      // example 2 becomes 3.
      SubtitleUiKt.CueItem(viewModel, args, settings, cue, tooltipText, repeatMode, nextCues, doubleTapBehavior, activeFileState, onOpenLibrary, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
      return Unit.INSTANCE;
   }
}
