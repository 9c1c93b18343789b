/*
 * Restarts the CueRow composable with the twelve values captured at construction. invoke only
 * unboxes its second argument, then passes the stored values in CueRow's parameter order, followed
 * by the composer and a fixed flag word.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.matroska.Cue;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposeInvoker implements Function2 {
   public final Set $lineIndicesByEntryIndex;
   public final PlayerViewModel $createTss;
   public final Cue $nextCueEnd;
   public final Function0 $onToggleSetActive;
   public final b4.d_2 $makeDynamic;
   public final Function1 $srtMillis;
   public final String $secondFontPath;
   public final W3.f_2 $isOnlyOneDynamic;
   public final int $cacheCaptions;
   public final PlayerHost $isLoopOne;
   public final SubtitleSettings $commandStyleKeys;
   public final String $firstFontPath;

   /**
    * The trailing changed parameter is accepted but not stored, so the flags used at restart come
    * from a constant instead of from the caller.
    */
   public ComposeInvoker(PlayerViewModel createTss, PlayerHost isLoopOne, SubtitleSettings commandStyleKeys, Cue nextCueEnd, int cacheCaptions, String firstFontPath, String secondFontPath, Set lineIndicesByEntryIndex, b4.d_2 makeDynamic, W3.f_2 isOnlyOneDynamic, Function1 srtMillis, Function0 onToggleSetActive, int changed) {
      this.$createTss = createTss;
      this.$isLoopOne = isLoopOne;
      this.$commandStyleKeys = commandStyleKeys;
      this.$nextCueEnd = nextCueEnd;
      this.$cacheCaptions = cacheCaptions;
      this.$firstFontPath = firstFontPath;
      this.$secondFontPath = secondFontPath;
      this.$lineIndicesByEntryIndex = lineIndicesByEntryIndex;
      this.$makeDynamic = makeDynamic;
      this.$isOnlyOneDynamic = isOnlyOneDynamic;
      this.$srtMillis = srtMillis;
      this.$onToggleSetActive = onToggleSetActive;
   }

   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer)p1;
      ((Integer)p2).intValue();
      // The constant 9 is binary 1001. Its bit 0 is set, as in the other restart lambdas, and
      // updateChangedFlags adjusts the remaining bits before the call.
      int changed = RecomposeScopeImplKt.updateChangedFlags(9);
      // The field names do not describe what the fields hold. This argument order, which matches
      // the constructor's parameter order, is what decides which value becomes which CueRow
      // argument.
      SubtitleUiKt.CueRow(this.$createTss, this.$isLoopOne, this.$commandStyleKeys, this.$nextCueEnd, this.$cacheCaptions, this.$firstFontPath, this.$secondFontPath, this.$lineIndicesByEntryIndex, this.$makeDynamic, this.$isOnlyOneDynamic, this.$srtMillis, this.$onToggleSetActive, composer, changed);
      return Unit.INSTANCE;
   }
}
