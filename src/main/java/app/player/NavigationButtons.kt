/*
 * Renders the player's caption controls, using one of two layouts chosen by a mode that the public
 * constructor used fixes. Mode 0 lays out a row of previous, repeat and next buttons, followed by
 * a Persian subtitle toggle when one applies. Every other mode hands state, cue and onLine to
 * SubtitleScaffold. The buttons wrap onLine and the view model in remembered callbacks. On each
 * recomposition the row reads the repeat range and the subtitle selection from PlayerViewModel.
 */
package app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.matroska.Cue

class NavigationButtons private constructor(
  val mode: Int,
  val state: PlayerViewModel,
  val cue: Cue,
  val onLine: Function1<*, *>,
) : @Composable () -> Unit {
  /**
   * Takes onLine first and selects mode 0, the button row.
   */
  constructor(onLine: Function1<*, *>, state: PlayerViewModel, cue: Cue) : this(0, state, cue, onLine)

  /**
   * Selects mode 1, which renders SubtitleScaffold; the trailing Int only tells this signature
   * apart from the first constructor and is not kept.
   */
  constructor(state: PlayerViewModel, cue: Cue, onLine: Function1<*, *>, unused: Int) : this(1, state, cue, onLine)

  @Composable
  override fun invoke() {
    when (mode) {
      0 -> {
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          val skipPrevious = Icons.Rounded.SkipPrevious
          // Both skip buttons wrap the same onLine and differ only in the last argument, 0
          // here and 1 for next.
          val onSkipPrevious = remember(onLine) { SeekDirectionCallback(onLine, 0) }
          SubtitleToggleRow(skipPrevious, "\u062c\u0645\u0644\u0647\u200c\u06cc \u0642\u0628\u0644", onClick = onSkipPrevious)

          val repeatIcon = Icons.Rounded.Repeat
          val repeatRange = state.currentRepeatRange()
          // The repeat button counts as active whenever the view model reports any repeat range at
          // all, since only null is checked, not whether the range covers this cue.
          val repeating = repeatRange != null
          // Keyed on state and cue so the runnable is recreated only when either changes.
          val onRepeat = remember(state, cue) { RepeatCueAction(state, cue, 0) }
          SubtitleToggleRow(
            repeatIcon,
            "\u062a\u06a9\u0631\u0627\u0631 \u062c\u0645\u0644\u0647",
            repeating,
            onRepeat,
          )

          val skipNext = Icons.Rounded.SkipNext
          val onSkipNext = remember(onLine) { SeekDirectionCallback(onLine, 1) }
          SubtitleToggleRow(skipNext, "\u062c\u0645\u0644\u0647\u200c\u06cc \u0628\u0639\u062f", onClick = onSkipNext)

          // The Persian toggle shows when a secondary subtitle is selected or one
          // with the caption flag can be picked.
          val persianAvailable =
            state.currentSecondarySubtitle() != null ||
              run {
                val chain = state.currentSubtitleTracks()
                val base = state.currentPrimarySubtitle()
                val equals = state.currentSecondarySubtitle()
                val equals2 = equals?.id
                // This branch runs only when no secondary subtitle is selected, because the ||
                // stops early otherwise, so the id passed to pickSecondarySubtitle here is always
                // null. The toggle then appears only if the picked track has isPersian set; a
                // non-Persian pick or no pick hides it.
                val captioned =
                  PlayerViewModel.Companion
                    .pickSecondarySubtitle(chain, base, equals2)
                    ?.takeIf { it.isPersian }
                captioned != null
              }
          if (persianAvailable) {
            val onToggle = remember(state) { state::togglePersian }
            // The first argument is true only while a secondary subtitle is selected, and the
            // togglePersian reference is remembered per state instance.
            PersianSubtitleToggle(state.currentSecondarySubtitle() != null, onToggle)
          }
        }
      }

      else -> SubtitleScaffold(state, cue, onLine)
    }
  }
}
