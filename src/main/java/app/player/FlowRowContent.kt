/*
 * Emits one ActionButton for each entry of the enum that kind selects. The entry equal to the
 * current setting is marked as selected, and a click saves just that one value.
 */
package app.player

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.playback.ListLayout
import app.playback.SubtitleColor
import app.playback.SubtitleStyle
import app.playback.SubtitleSize

// kind: 0 size, 1 style, 2 color, otherwise list layout.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.FlowButtons(settings: SubtitleSettings, kind: Int) {
    when (kind) {
        // update gets a single argument, and its other parameters default to the current values,
        // so the rest stay unchanged.
        0 -> SubtitleSize.entries.forEach { size ->
            ActionButton(size.label, settings.subtitleSize == size) { settings.update(size = size) }
        }
        1 -> SubtitleStyle.entries.forEach { style ->
            ActionButton(style.label, settings.styleState.value == style) { settings.update(style = style) }
        }
        2 -> SubtitleColor.entries.forEach { color ->
            ActionButton(color.label, settings.subtitleColor == color, Color(color.argb)) { settings.update(color = color) }
        }
        else -> ListLayout.entries.forEach { lay ->
            ActionButton(lay.label, settings.listLayoutState.value == lay) { settings.update(listLayout = lay) }
        }
    }
}
