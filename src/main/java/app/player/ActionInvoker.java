/*
 * Restarts the SubtitleText composable with the same six values it was first called with, so
 * Compose can run that call again when its scope is invalidated.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.playback.SubtitleColor;
import app.playback.SubtitleStyle;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActionInvoker implements Function2 {
   public final String $videoState;
   public final int $showPlaybackSpeedDialog;
   public final SubtitleStyle $onToggleCc;
   public final f0.p_2 $onPlayPause;
   public final int $onFragmentChange;
   public final SubtitleColor $onToggleAspect;

   public ActionInvoker(String videoState, int showPlaybackSpeedDialog, SubtitleStyle onToggleCc, f0.p_2 onPlayPause, SubtitleColor onToggleAspect, int onFragmentChange) {
      this.$videoState = videoState;
      this.$showPlaybackSpeedDialog = showPlaybackSpeedDialog;
      this.$onToggleCc = onToggleCc;
      this.$onPlayPause = onPlayPause;
      this.$onToggleAspect = onToggleAspect;
      this.$onFragmentChange = onFragmentChange;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      String text = this.$videoState;
      SubtitleStyle overflow = this.$onToggleCc;
      f0.p_2 modifier = this.$onPlayPause;
      SubtitleColor placement = this.$onToggleAspect;
      // Go by position, not by field name: $videoState is the text, $showPlaybackSpeedDialog is
      // the second int, and $onFragmentChange carries the caller's change flags. Those flags get
      // bit 0 set, so 4 becomes 5, before updateChangedFlags.
      SubtitleTextKt.SubtitleText(text, this.$showPlaybackSpeedDialog, overflow, modifier, placement, composer, RecomposeScopeImplKt.updateChangedFlags(this.$onFragmentChange | 1));
      return Unit.INSTANCE;
   }
}
