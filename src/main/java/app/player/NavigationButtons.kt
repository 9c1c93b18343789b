package app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.icons.IconCache
import app.input.KeyEventUtils
import app.matroska.Cue

/**
 * mode 0 draws the navigation row; every other mode hands everything to SubtitleScaffold.
 */
class NavigationButtons private constructor(
  val mode: Int,
  val state: PlayerViewModel,
  val onAction: Cue,
  val onPrevious: Function1<*, *>,
) : @Composable () -> Unit {
  constructor(onPrevious: Function1<*, *>, state: PlayerViewModel, onAction: Cue) : this(0, state, onAction, onPrevious)

  /**
   * The trailing Int only sets this overload apart from the other one; its value is ignored and
   * mode is always 1.
   */
  constructor(state: PlayerViewModel, onAction: Cue, onPrevious: Function1<*, *>, unused: Int) : this(1, state, onAction, onPrevious)

  @Composable
  override fun invoke() {
    when (mode) {
      0 -> {
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = f0.c_2.t,
        ) {
          // The vector is built once and stored in IconCache, so later compositions reuse it
          // instead of rebuilding the path.
          var skipPrevious = IconCache.skipPrevious
          if (skipPrevious == null) {
            val builder =
              ImageVector.Builder(
                name = "Rounded.SkipPrevious",
                defaultWidth = 24.0f.dp,
                defaultHeight = 24.0f.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f,
                autoMirror = false,
              )
            val fill = SolidColor(m0.r_2.b)
            val pathBuilder = Z1.d_2(1)
            pathBuilder.n(7.0f, 6.0f)
            pathBuilder.h(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
            pathBuilder.r(10.0f)
            pathBuilder.h(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
            pathBuilder.p(-1.0f, -0.45f, -1.0f, -1.0f)
            pathBuilder.l(6.0f, 7.0f)
            pathBuilder.h(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
            pathBuilder.f()
            pathBuilder.n(10.66f, 12.82f)
            pathBuilder.m(5.77f, 4.07f)
            pathBuilder.h(0.66f, 0.47f, 1.58f, -0.01f, 1.58f, -0.82f)
            pathBuilder.l(18.01f, 7.93f)
            pathBuilder.h(0.0f, -0.81f, -0.91f, -1.28f, -1.58f, -0.82f)
            pathBuilder.m(-5.77f, 4.07f)
            pathBuilder.h(-0.57f, 0.4f, -0.57f, 1.24f, 0.0f, 1.64f)
            pathBuilder.f()
            builder.addPath(
              pathData = pathBuilder.a,
              pathFillType = s0.H_2.a,
              fill = fill,
              fillAlpha = 1.0f,
              stroke = null,
              strokeLineCap = StrokeCap.Butt,
              strokeLineJoin = StrokeJoin.Bevel,
            )
            skipPrevious = builder.build()
            IconCache.skipPrevious = skipPrevious
          }
          // Both skip buttons wrap the same onPrevious and differ only in the last argument, 0
          // here and 1 for next.
          val onSkipPrevious = remember(onPrevious) { SeekDirectionCallback(onPrevious, 0) }
          SubtitleToggleRow(skipPrevious, "\u062c\u0645\u0644\u0647\u200c\u06cc \u0642\u0628\u0644", onClick = onSkipPrevious)

          val repeatIcon = KeyEventUtils.repeatIcon()
          val repeatRange = state.currentRepeatRange()
          // The repeat toggle shows as selected exactly while a repeat range is set.
          val repeating = repeatRange != null
          // Keyed on state and onAction so the runnable is recreated only when either changes.
          val onRepeat = remember(state, onAction) { StateSetterRunnable(state, onAction, 0) }
          SubtitleToggleRow(
            repeatIcon,
            "\u062a\u06a9\u0631\u0627\u0631 \u062c\u0645\u0644\u0647",
            repeating,
            onRepeat,
          )

          // This icon is cached on KeyEventUtils rather than IconCache, with the same
          // build-once-when-null pattern.
          var skipNext = KeyEventUtils.skipNextIcon
          if (skipNext == null) {
            val builder =
              ImageVector.Builder(
                name = "Rounded.SkipNext",
                defaultWidth = 24.0f.dp,
                defaultHeight = 24.0f.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f,
                autoMirror = false,
              )
            val fill = SolidColor(m0.r_2.b)
            val pathBuilder = Z1.d_2(1)
            pathBuilder.n(7.58f, 16.89f)
            pathBuilder.m(5.77f, -4.07f)
            pathBuilder.h(0.56f, -0.4f, 0.56f, -1.24f, 0.0f, -1.63f)
            pathBuilder.l(7.58f, 7.11f)
            pathBuilder.g(6.91f, 6.65f, 6.0f, 7.12f, 6.0f, 7.93f)
            pathBuilder.r(8.14f)
            pathBuilder.h(0.0f, 0.81f, 0.91f, 1.28f, 1.58f, 0.82f)
            pathBuilder.f()
            pathBuilder.n(16.0f, 7.0f)
            pathBuilder.r(10.0f)
            pathBuilder.h(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
            pathBuilder.p(1.0f, -0.45f, 1.0f, -1.0f)
            pathBuilder.q(7.0f)
            pathBuilder.h(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
            pathBuilder.p(-1.0f, 0.45f, -1.0f, 1.0f)
            pathBuilder.f()
            builder.addPath(
              pathData = pathBuilder.a,
              pathFillType = s0.H_2.a,
              fill = fill,
              fillAlpha = 1.0f,
              stroke = null,
              strokeLineCap = StrokeCap.Butt,
              strokeLineJoin = StrokeJoin.Bevel,
            )
            skipNext = builder.build()
            KeyEventUtils.skipNextIcon = skipNext
          }
          val onSkipNext = remember(onPrevious) { SeekDirectionCallback(onPrevious, 1) }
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
                val captioned =
                  PlayerViewModel.Companion
                    .pickSecondarySubtitle(chain, base, equals2)
                    ?.takeIf { it.isPersian }
                captioned != null
              }
          if (persianAvailable) {
            // remember keeps the bound reference stable, so the toggle is not recomposed just
            // because a new reference was created.
            val onToggle = remember(state) { state::togglePersian }
            // The first argument is true while a secondary track is selected.
            PersianSubtitleToggle(state.currentSecondarySubtitle() != null, onToggle)
          }
        }
      }

      else -> SubtitleScaffold(state, onAction, onPrevious)
    }
  }
}
