/*
 * Four-argument callback that passes a pick, the line text, a range and a pack string to
 * PlayerScreen.pick. It sends them together with the player, cue, word controller and the five UI
 * states it holds.
 */
package app.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.screen.PlayerScreen
import app.sheet.WordController
import app.matroska.Cue

class PickAction(
    val player: PlayerModel,
    val cue: Cue,
    val words: WordController,
    val wordState: MutableState<Any?>,
    val sheetState: MutableState<Any?>,
    val rangeState: MutableState<Any?>,
    val indexState: MutableIntState,
    val pickState: MutableState<Any?>,
    val variant: Int,
    ) : kotlin.jvm.functions.Function4<Pick, String, IntRange, String, kotlin.Unit> {
    override fun invoke(
        pick: Pick,
        line: String,
        range: IntRange,
        pack: String,
    ) {
        PlayerScreen.pick(player, cue, words, wordState, sheetState, rangeState, indexState, pickState, pick, line, range, pack)
    }
}
