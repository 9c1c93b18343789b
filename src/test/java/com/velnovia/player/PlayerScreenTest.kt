/*
 * Drives the player's touch gestures and the home screen's link panel under Robolectric. Films are
 * silent WAV files written to the cache and opened in PlayerActivity; each test waits until the
 * film is playing, so that a seek is not undone by the load. Gestures are sent as raw taps or as
 * pointer events to the Compose scene. Results are read from the player position, the window
 * attributes, and the shared "player_prefs" store, which holds the recent links and the double-tap
 * step.
 */
package com.velnovia.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import app.player.SeekValue
import backend.Backend
import java.io.File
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
import testing.Host

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The store the player reads its settings from; tests write into it before launching so that
     * the value is picked up.
     */
    private val prefs get() = app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    @Before
    fun backend() {
        Backend.start()
        Backend.reset()
        MainActivity.startupChecked = false
        MainActivity.pendingUpdate = null
    }

    @Test
    fun linkPanelRejectsTextWithoutLinkAndPlaysRecentLink() {
        // Recent links are kept as one newline-separated string, newest first.
        prefs.edit().putString("recentLinks", "https://cdn.example/old.mp4\nhttps://cdn.example/ep2.mp4").commit()
        val home = Host.launch(MainActivity::class.java)
        Host.tapText(home, "پخش از لینک")
        // Pressing play with the field left as it is shows the invalid-link message and starts
        // nothing.
        Host.tapText(home, "پخش")
        assertTrue(Host.findText(home, "این لینک درست نیست"))
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // Tapping a recent link plays it at once and moves it to the front of the list, which
        // gives the reordered string checked below.
        Host.tapText(home, "https://cdn.example/ep2.mp4")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("https://cdn.example/ep2.mp4", started.dataString)
        assertEquals("https://cdn.example/ep2.mp4\nhttps://cdn.example/old.mp4", prefs.getString("recentLinks", null))
        // The panel closes after playing, so its recent-links heading is gone.
        assertFalse(Host.findText(home, "لینک‌های اخیر"))
    }

    /** A silent WAV of [seconds] (8 kHz, 8-bit mono) that the player opens with its real duration. */
    private fun wav(seconds: Int): File {
        // There are 8000 one-byte samples per second, so 120 s is 960000 data bytes; the RIFF size
        // is that plus the 36 header bytes that follow the size field.
        val data = seconds * 8000
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        // 8-bit PCM is unsigned, so 0x80 is the midpoint value and the clip is silent.
        return File(app.cacheDir, "clip.wav").apply { writeBytes(header.array() + ByteArray(data) { 0x80.toByte() }) }
    }

    private fun openPlayer(): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java).setData(Uri.fromFile(wav(120)))
        // The film opens off the main thread: it is waited for, so that a seek is not undone by its load.
        return Host.launch(PlayerActivity::class.java, intent).also { p -> Host.waitFor("film") { p.viewModel.player.isPlaying }; Host.idle(1.0) }
    }

    private val PlayerActivity.width get() = resources.displayMetrics.widthPixels.toFloat()
    private val PlayerActivity.height get() = resources.displayMetrics.heightPixels.toFloat()

    /** Two taps at [x] with no frame drawn between them, as fast as fingers do. */
    private fun doubleTap(player: PlayerActivity, x: Float) {
        (player as ComponentActivity).tap(x, player.height * 0.3f)
        // The second tap follows without a render in between, so both taps land inside the
        // double-tap window; a single render then shows the result.
        player.tap(x, player.height * 0.3f)
        Host.render(player)
    }

    @Test
    fun tapTogglesControlsAndDoubleTapOnTheRightSeeksForward() {
        val player = openPlayer()
        // The controls are visible when the film opens, including the 10-second skip.
        assertTrue(Host.findText(player, "۱۰ ثانیه جلو"))
        // A single tap in the middle hides the controls; the half-second idle lets the tap resolve
        // as a single tap before the check.
        Host.tap(player, player.width / 2, player.height * 0.3f)
        Host.idle(0.5)
        assertFalse(Host.findText(player, "۱۰ ثانیه جلو"))

        val before = player.viewModel.player.currentPosition
        doubleTap(player, player.width * 0.9f)
        // The default step is 10 s, so a double tap near the right edge moves exactly that far.
        assertEquals(before + 10_000, player.viewModel.player.currentPosition)
        assertTrue(Host.findText(player, "۱۰ ثانیه"))
    }

    @Test
    fun doubleTapSeeksOnlyOnTheOuterSidesByTheSetStep() {
        // The step is set to 5 s before opening, so the player reads it at start.
        prefs.edit().putInt("doubleTapSeconds", 5).commit()
        val player = openPlayer()
        val vm = player.viewModel
        vm.seekTo(60_000, true)
        // At 0.34 of the width the tap is on the left side, so 60 s goes back by 5 s to 55 s.
        doubleTap(player, player.width * 0.34f)
        assertEquals(55_000, vm.player.currentPosition)
        // The double-tap window is 280 ms of the wall clock.
        Thread.sleep(300)
        doubleTap(player, player.width * 0.5f)
        // A double tap at the centre does not seek.
        assertEquals(55_000, vm.player.currentPosition)
        Thread.sleep(300)
        doubleTap(player, player.width * 0.66f)
        // At 0.66 of the width the tap is on the right side, so 55 s goes forward to 60 s.
        assertEquals(60_000, vm.player.currentPosition)
    }

    @Test
    fun horizontalSwipeScrubs120SecondsAWidthAndSeeksOnRelease() {
        val player = openPlayer()
        val vm = player.viewModel
        vm.seekTo(10_000, true)
        val scene = (player as ComponentActivity).composeScene!!
        val y = player.height * 0.3f
        fun send(type: PointerEventType, x: Float) = scene.sendPointerEvent(type, Offset(x, y), type = PointerType.Touch)
        send(PointerEventType.Press, player.width * 0.2f)
        // Ten moves of 0.05 width take the finger from 0.2 to 0.7 of the width. That is half a
        // width, which at 120 s per width is 60 s.
        for (i in 1..10) send(PointerEventType.Move, player.width * (0.2f + 0.05f * i))
        // Moves only preview the target; the position does not change until release.
        assertEquals(10_000, vm.player.currentPosition)
        Host.render(player)
        // The preview shows the offset as +1:00.
        assertTrue(Host.findText(player, "+1:00"))
        send(PointerEventType.Release, player.width * 0.7f)
        // Release applies the preview: 10 s + 60 s = 70 s.
        assertEquals(70_000, vm.player.currentPosition)
    }

    @Test
    fun brightnessSetByASwipeIsBackWhenTheNextFilmOpens() {
        val player = openPlayer()
        val scene = (player as ComponentActivity).composeScene!!
        // Touches are placed at a fifth of the width, on the left side, where a vertical swipe
        // changes brightness.
        fun send(type: PointerEventType, y: Float) = scene.sendPointerEvent(type, Offset(player.width * 0.2f, y), type = PointerType.Touch)
        send(PointerEventType.Press, player.height * 0.6f)
        // The finger rises from 0.6 to 0.4 of the height.
        for (i in 1..10) send(PointerEventType.Move, player.height * (0.6f - 0.02f * i))
        send(PointerEventType.Release, player.height * 0.4f)
        val level = player.window.attributes.screenBrightness
        assertTrue(level > 0f)
        // A second player reads back the same window brightness, so the level set by the swipe
        // carries over to the next film.
        assertEquals(level, openPlayer().window.attributes.screenBrightness, 0f)
    }
}
