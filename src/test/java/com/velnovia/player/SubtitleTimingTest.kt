/*
 * Checks the video player's subtitle features end to end under Robolectric on a large landscape
 * screen. Each test writes a 30 s silent WAV and a three-line SRT, and opens the clip through a
 * VIEW intent. It loads the subtitles by answering the player's picker, then drives the player
 * through Host taps on its Compose texts or directly through the view model. Host.idle advances
 * the main looper's clock, so every position check is a window around the time the looper has run,
 * not wall time. The backend is started and reset before each test, and WatchDatabase.instance is
 * cleared before any of them reads it.
 */
package com.velnovia.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.playback.SubtitleStyle
import app.playback.PlayerPrefs
import app.playback.WatchDatabase
import app.player.SubtitleSettings
import backend.Backend
import com.velnovia.player.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1000dp-land")
class SubtitleTimingTest {

    /**
     * Read on each use, since Robolectric gives every test a new Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        Backend.start()
        Backend.reset()
        WatchDatabase.instance = null
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls up to 500 times, sleeping 20 ms and running due main-looper work between tries,
        // roughly 10 s of real time. It returns without failing when done never holds, which
        // leaves the check to the assertion that follows.
        repeat(500) { if (done()) return; Thread.sleep(20); Host.idleMain() }
    }

    /** Plays a silent 30 s WAV [name].wav and picks an SRT for it in the player: lines at 1-3 s, 5-7 s, 9-11 s. */
    private fun open(name: String): PlayerActivity {
        // 30 s of 16-bit mono samples at 8000 Hz is 16000 bytes a second, so 480000 bytes of zeros
        // in all.
        val data = 30 * 16000
        // A 44-byte little-endian RIFF header. The RIFF size is the 36 header bytes after that
        // field plus the data. Then come a 16-byte PCM format block (format 1, one channel, 8000
        // Hz, 16000 bytes a second, 2-byte frames, 16 bits) and the data chunk's length.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        val clip = File(app.filesDir, "$name.wav").apply { writeBytes(header.array() + ByteArray(data)) }
        // Resolved through the manifest's intent filters, as another app opening the clip would
        // be; the cast fails if another activity handles it.
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/x-wav")) as PlayerActivity
        Host.idle(0.5)
        val srt = File(app.filesDir, "$name.srt").apply {
            // Cue n starts at 4n−3 s and ends at 4n−1 s, so n = 1, 2, 3 give 1–3 s, 5–7 s and 9–11
            // s. The single-digit start field holds only while 4n−3 stays below 10.
            writeText((1..3).joinToString("") { "$it\n00:00:0${4 * it - 3},000 --> 00:00:${"%02d".format(4 * it - 1)},000\nLine $it\n\n" })
        }
        player.openSubtitlePicker()
        // No picker activity runs: the intent the player started for a result is answered at once
        // with RESULT_OK and the SRT's file Uri.
        shadowOf(player).receiveResult(shadowOf(player).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(srt)))
        // Three cues in primaryCues mean the SRT was read; a timeout here is not asserted.
        waitFor { player.viewModel.primaryCues.value.size == 3 }
        return player
    }

    /** Opens the settings sheet from the controls (a tap on the video shows them when hidden). */
    private fun openSheet(player: PlayerActivity) {
        // The label is looked up first because the controls may be hidden. A tap at mid-width, 30
        // % down the screen, shows them, and the next line fails if the label is still not on
        // screen.
        if (!Host.findText(player, "تنظیمات")) Host.tap(player, player.window.decorView.width / 2f, player.window.decorView.height * 0.3f)
        Host.tapText(player, "تنظیمات")
    }

    @Test
    fun subtitleLookChangesFromTheSheetAndPersists() {
        val player = open("look")
        openSheet(player)
        Host.tapText(player, "کادر")
        Host.tapText(player, "نگه داشتن جمله")
        Host.tapText(player, "کشیدن افقی: جمله")
        assertTrue(Host.findText(player, "کشیدن افقی: جلو و عقب"))
        // A new SubtitleSettings over fresh PlayerPrefs reads only what was written to storage, so
        // "Box false Seek" shows the three taps were persisted and not just held in memory.
        val again = SubtitleSettings(PlayerPrefs(app))
        assertEquals("Box false Seek", "${again.styleState.value} ${again.holdLine} ${again.swipeState.value}")
        assertEquals(SubtitleStyle.Box, SubtitleSettings(player.viewModel.prefs).styleState.value)
        // The transcript lists every line; a tap seeks to its start.
        Host.tapText(player, "Line 3")
        assertTrue(player.viewModel.player.currentPosition in 9000L..9200L)
    }

    @Test
    fun offsetStepsAreSavedAndPauseEachLineStopsAtALineEnd() {
        val player = open("timing")
        val vm = player.viewModel
        vm.seekTo(1500, true)
        openSheet(player)
        // Two steps up and one down leave a net offset of +250 ms, which the sheet shows as
        // +0.25s.
        Host.tapText(player, "+۲۵۰")
        Host.tapText(player, "+۲۵۰")
        Host.tapText(player, "−۲۵۰")
        assertTrue(Host.findText(player, "زیرنویس: +0.25s"))
        // The saved offset is looked up by the clip's file name; the wait polls until it reads 250
        // ms.
        waitFor { WatchDatabase.getInstance(app).findByMediaKey("timing.wav")?.subtitleOffsetMs == 250L }
        assertEquals(250L, WatchDatabase.getInstance(app).findByMediaKey("timing.wav")?.subtitleOffsetMs)
        Host.tapText(player, "\u062c\u0645\u0644\u0647\u200c\u06cc \u0628\u0639\u062f")
        assertTrue(vm.player.currentPosition in 5250L..5400L)
        Host.tapText(player, "مکث بعد از هر جمله")
        // The choice is read back from the stored preferences under the key pauseEachLine.
        assertTrue(vm.prefs.prefs.getBoolean("pauseEachLine", false))
        // From about 5.25 s, 2.5 s of looper time would reach about 7.75 s if nothing paused
        // playback.
        Host.idle(2.5)
        // Line 2 ends at 7 s of the subtitle, 7.25 s of the film.
        assertFalse(vm.player.isPlaying)
        // The window allows 60 ms before and 150 ms after 7250 ms.
        assertTrue(vm.player.currentPosition in 7190L..7400L)
        // The offset comes back with the session when the video opens again.
        val again = (Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(app.filesDir, "timing.wav")), "video/x-wav")) as PlayerActivity).viewModel
        waitFor { again.subtitleOffsetMs.longValue == 250L }
        assertEquals(250L, again.subtitleOffsetMs.longValue)
    }

    @Test
    fun repeatKeepsPlaybackInsideTheLineWindow() {
        val vm = open("repeat").viewModel
        // The second cue, 5–7 s.
        val two = vm.primaryCues.value[1]
        vm.setRepeatRange(two)
        Host.idle(2.5)
        // Past end + 150 ms it goes back to 60 ms before the start.
        assertTrue(vm.player.currentPosition in 4940L..7200L)
        vm.seekTo(3100, true)
        Host.idle(0.1)
        // A seek to 3100 ms, before the window, is expected to stay where it is.
        assertTrue(vm.player.currentPosition in 3100L..3300L)
        vm.seekTo(2900, true)
        Host.idle(0.1)
        assertTrue(vm.player.currentPosition in 4940L..5100L)
        // A second call with the same cue is expected to end the repeat: 2.5 s later, playback has
        // run past 7200 ms.
        vm.setRepeatRange(two)
        Host.idle(2.5)
        assertTrue(vm.player.currentPosition > 7200L)
    }
}
