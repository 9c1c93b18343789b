/*
 * A restart lambda serving two composables. The first constructor sets $arity to 0, and invoke
 * then re-runs SubtitleUiKt.CueList. The second sets it to 1, and invoke then calls c3.a_2.b. The
 * Object fields are shared slots whose type depends on the arity, so each constructor must put
 * values where its case reads them. The two int fields also swap roles between arities.
 */
package app.player;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MultiInvoker implements Function2 {
   public final Object $show;
   // Selects which composable this instance restarts.
   public final int $arity;
   public final int $onSpeedChange;
   public final boolean $heightPx;
   public final Function1 $onNext;
   public final int $$changed;
   public final Object $repeatRange;
   public final Object $result;
   public final Object $onSaveLoop;
   public final Object $onClearLoop;
   public final Object $font;
   public final Object $onPrevious;

   /**
    * In arity 0, $onSpeedChange holds an int argument of CueList, and $$changed holds the caller
    * flags that get bit 0 set before updateChangedFlags.
    */
   public MultiInvoker(PlayerViewModel show, SubtitleSettings repeatRange, List result, int onSpeedChange, String onPrevious, Set onSaveLoop, b4.d_2 onClearLoop, W3.f_2 font, Function1 onNext, boolean heightPx, int changed) {
      this.$arity = 0;
      this.$show = show;
      this.$repeatRange = repeatRange;
      this.$result = result;
      this.$onSpeedChange = onSpeedChange;
      this.$onPrevious = onPrevious;
      this.$onSaveLoop = onSaveLoop;
      this.$onClearLoop = onClearLoop;
      this.$font = font;
      this.$onNext = onNext;
      this.$heightPx = heightPx;
      this.$$changed = changed;
   }

   /**
    * In arity 1 the two ints swap roles: $onSpeedChange holds the flags that get updated, and
    * $$changed is forwarded unchanged as the last argument.
    */
   public MultiInvoker(f0.p_2 show, x.q_2 repeatRange, v.X_2 result, v.g_2 onPrevious, f0.f_2 onSaveLoop, s.l_2 onClearLoop, boolean heightPx, q.i_2 font, Function1 onNext, int onSpeedChange, int changed) {
      this.$arity = 1;
      this.$show = show;
      this.$repeatRange = repeatRange;
      this.$result = result;
      this.$onPrevious = onPrevious;
      this.$onSaveLoop = onSaveLoop;
      this.$onClearLoop = onClearLoop;
      this.$heightPx = heightPx;
      this.$font = font;
      this.$onNext = onNext;
      this.$onSpeedChange = onSpeedChange;
      this.$$changed = changed;
   }

   public final Object invoke(Object p1, Object p2) {
      switch (this.$arity) {
         case 0: {
            PlayerViewModel viewModel = (PlayerViewModel)this.$show;
            SubtitleSettings settings = (SubtitleSettings)this.$repeatRange;
            // A cast here throws ClassCastException if the slot was filled by the other
            // constructor, and only $arity keeps the two layouts apart.
            List items = (List)this.$result;
            String label = (String)this.$onPrevious;
            Set selected = (Set)this.$onSaveLoop;
            b4.d_2 colors = (b4.d_2)this.$onClearLoop;
            W3.f_2 onItemAction = (W3.f_2)this.$font;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
            SubtitleUiKt.CueList(viewModel, settings, items, this.$onSpeedChange, label, selected, colors, onItemAction, this.$onNext, this.$heightPx, composer, changed);
            break;
         }
         default: {
            f0.p_2 modifier = (f0.p_2)this.$show;
            x.q_2 listState = (x.q_2)this.$repeatRange;
            v.X_2 padding = (v.X_2)this.$result;
            v.g_2 arrangement = (v.g_2)this.$onPrevious;
            f0.f_2 alignment = (f0.f_2)this.$onSaveLoop;
            s.l_2 behavior = (s.l_2)this.$onClearLoop;
            q.i_2 extra = (q.i_2)this.$font;
            Composer composer = (Composer)p1;
            ((Integer)p2).intValue();
            // For example, a stored 6 in $onSpeedChange becomes 7 before updateChangedFlags.
            int changed = RecomposeScopeImplKt.updateChangedFlags(this.$onSpeedChange | 1);
            // The boolean and the Function1 sit between the shared slots in this call, in the same
            // positions the second constructor received them.
            c3.a_2.b(modifier, listState, padding, arrangement, alignment, behavior, this.$heightPx, extra, this.$onNext, composer, changed, this.$$changed);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
