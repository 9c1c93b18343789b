/*
 * Restarts SelectableSubtitleText with fifteen stored arguments and three flag words. The first
 * change word gets bit 0 set before updateChangedFlags. The second goes through updateChangedFlags
 * as it is. The defaults mask is passed unchanged, so parameters that used their defaults in the
 * first call stay defaulted.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.playback.SubtitleColor;
import app.playback.SubtitleStyle;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenStateInvoker implements Function2 {
   public final Set $cueTexts;
   public final String $id;
   public final boolean $isPlaying;
   public final int $playbackSpeed;
   public final boolean $isFullscreen;
   public final boolean $selectedSubtitleId;
   public final W3.e_2 $duration;
   public final SubtitleStyle $aspectRatio;
   public final b4.d_2 $showSystemControls;
   public final int $progress;
   public final f0.p_2 $subtitleSize;
   public final P0.P_2 $style;
   public final boolean $selectable;
   public final Function1 $onWordClick;
   public final SubtitleColor $placement;
   public final int $$changed;
   public final int $$changed1;
   public final int $$default;

   public ScreenStateInvoker(String id, int progress, SubtitleStyle aspectRatio, Set cueTexts, boolean isPlaying, b4.d_2 showSystemControls, W3.e_2 duration, f0.p_2 subtitleSize, boolean selectedSubtitleId, boolean isFullscreen, int playbackSpeed, P0.P_2 style, boolean selectable, Function1 onWordClick, SubtitleColor placement, int changed, int changed1, int defaults) {
      this.$id = id;
      this.$progress = progress;
      this.$aspectRatio = aspectRatio;
      this.$cueTexts = cueTexts;
      this.$isPlaying = isPlaying;
      this.$showSystemControls = showSystemControls;
      this.$duration = duration;
      this.$subtitleSize = subtitleSize;
      this.$selectedSubtitleId = selectedSubtitleId;
      this.$isFullscreen = isFullscreen;
      this.$playbackSpeed = playbackSpeed;
      this.$style = style;
      this.$selectable = selectable;
      this.$onWordClick = onWordClick;
      this.$placement = placement;
      this.$$changed = changed;
      this.$$changed1 = changed1;
      this.$$default = defaults;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      int changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
      // Unlike the first word, this one gets no bit 0 added, so a stored 4 reaches
      // updateChangedFlags as 4.
      int changed1 = RecomposeScopeImplKt.updateChangedFlags(this.$$changed1);
      // The arguments go in constructor order. Field names such as $duration and $playbackSpeed do
      // not describe the values they carry, so map them by position.
      SubtitleTextKt.SelectableSubtitleText(this.$id, this.$progress, this.$aspectRatio, this.$cueTexts, this.$isPlaying, this.$showSystemControls, this.$duration, this.$subtitleSize, this.$selectedSubtitleId, this.$isFullscreen, this.$playbackSpeed, this.$style, this.$selectable, this.$onWordClick, this.$placement, composer, changed, changed1, this.$$default);
      return Unit.INSTANCE;
   }
}
