/*
 * Holds the player's subtitle and list settings as Compose states loaded from preferences, so
 * composables that read them redraw on change. Enum settings are stored by name and booleans as
 * booleans. update sets every state and saves each one to preferences in one call.
 */
package app.player

import androidx.compose.runtime.mutableStateOf
import app.playback.SwipeAction
import app.playback.ListLayout
import app.playback.SubtitleColor
import app.playback.SubtitleStyle
import app.playback.PlayerPrefs
import app.playback.SubtitleSize

class SubtitleSettings(private val prefs: PlayerPrefs) {
    /**
     * A missing key gives null, and a name matching no entry makes valueOf throw, which
     * runCatching catches. Both cases fall back to Medium, just as the blocks below fall back to
     * their own defaults.
     */
    private val sizeState = mutableStateOf(
        prefs.prefs.getString("subtitleSize", null)
            ?.let { runCatching { SubtitleSize.valueOf(it) }.getOrNull() }
            ?: SubtitleSize.Medium
    )
    val subtitleSize get() = sizeState.value
    val fontSize get() = subtitleSize.sp

    val styleState = mutableStateOf(
        prefs.prefs.getString("subtitleStyle", null)
            ?.let { runCatching { SubtitleStyle.valueOf(it) }.getOrNull() }
            ?: SubtitleStyle.Shadow
    )

    private val colorState = mutableStateOf(
        prefs.prefs.getString("subtitleColor", null)
            ?.let { runCatching { SubtitleColor.valueOf(it) }.getOrNull() }
            ?: SubtitleColor.White
    )
    val subtitleColor get() = colorState.value

    /**
     * Both flags default to true when never saved.
     */
    private val holdLineState = mutableStateOf(
        prefs.prefs.getBoolean("holdLine", true)
    )
    val holdLine get() = holdLineState.value

    private val markSavedWordsState = mutableStateOf(
        prefs.prefs.getBoolean("markSavedWords", true)
    )
    val markSavedWords get() = markSavedWordsState.value

    val swipeState = mutableStateOf(
        prefs.prefs.getString("swipeAction", null)
            ?.let { runCatching { SwipeAction.valueOf(it) }.getOrNull() }
            ?: SwipeAction.Line
    )

    val listLayoutState = mutableStateOf(
        prefs.prefs.getString("listLayout", null)
            ?.let { runCatching { ListLayout.valueOf(it) }.getOrNull() }
            ?: ListLayout.Script
    )

    /**
     * Each parameter defaults to the current value, so update(color = c) rewrites all seven keys
     * but changes only the color.
     */
    fun update(
        size: SubtitleSize = subtitleSize,
        style: SubtitleStyle = styleState.value,
        color: SubtitleColor = subtitleColor,
        holdLine: Boolean = this.holdLine,
        markSavedWords: Boolean = this.markSavedWords,
        swipe: SwipeAction = swipeState.value,
        listLayout: ListLayout = listLayoutState.value,
    ) {
        // Each state is set before its key is saved, and each save is its own edit().apply() call
        // rather than one batched edit.
        sizeState.value = size
        prefs.prefs.edit().putString("subtitleSize", size.name).apply()
        styleState.value = style
        prefs.prefs.edit().putString("subtitleStyle", style.name).apply()
        colorState.value = color
        prefs.prefs.edit().putString("subtitleColor", color.name).apply()
        holdLineState.value = holdLine
        prefs.prefs.edit().putBoolean("holdLine", holdLine).apply()
        markSavedWordsState.value = markSavedWords
        prefs.prefs.edit().putBoolean("markSavedWords", markSavedWords).apply()
        swipeState.value = swipe
        prefs.prefs.edit().putString("swipeAction", swipe.name).apply()
        listLayoutState.value = listLayout
        prefs.prefs.edit().putString("listLayout", listLayout.name).apply()
    }
}
