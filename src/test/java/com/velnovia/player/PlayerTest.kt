/*
 * Tests the player activity end to end under Robolectric: loading and failing files, transport
 * controls, audio track choice, orientation, picture-in-picture, scene links, and the resume rule.
 * Inputs are silent WAV files or hand-built MP4 files written to the app's files directory and
 * opened by VIEW intents. Resuming is driven by entries saved to the watch database before launch.
 * PipShadow replaces Activity's picture-in-picture entry for every activity in this class and
 * leaves the requested params in lastPip, which setUp clears. Waits are bounded by a 10 s
 * wall-clock limit that fails the test.
 */
package com.velnovia.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.WindowManager
import org.robolectric.shadows.ShadowInstrumentation
import androidx.compose.runtime.snapshots.Snapshot
import app.playback.WatchDatabase
import app.playback.WatchEntry
import backend.Backend
import com.velnovia.player.account.LoginActivity
import com.velnovia.player.player.PlayerActivity
import java.io.File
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import testing.Host

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerTest.PipShadow::class])
class PlayerTest {

    /** Keeps the picture-in-picture params the activity asks for. */
    @Implements(Activity::class)
    class PipShadow : ShadowActivity() {
        /**
         * Records the params in the companion's lastPip before running the normal shadow
         * behaviour, so tests can read the requested ratio; lastPip stays null when the activity
         * never asks.
         */
        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            lastPip = params
            return super.enterPictureInPictureMode(params)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The singleton is fetched on each use, so the call after setUp clears the held instance
     * obtains it anew.
     */
    private val db get() = WatchDatabase.getInstance(app)

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        // Dropping the held instance means the database is obtained anew for this test's
        // application.
        WatchDatabase.instance = null
        lastPip = null
    }

    /** A silent mono 16-bit WAV of [seconds] at 8 kHz. */
    private fun wav(seconds: Int, name: String = "clip.wav"): File {
        // Two bytes per sample at 8000 samples per second is 16000 bytes per second, so 30 s is
        // 480000 data bytes.
        val data = seconds * 16000
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        return File(app.filesDir, name).apply { writeBytes(header.array() + ByteArray(data)) }
    }

    private fun open(file: File, source: String? = null): PlayerActivity {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/x-wav")
        if (source != null) intent.putExtra("source", source)
        val player = Host.launch(intent) as PlayerActivity
        // Every test that uses open starts from a film that is already playing.
        waitFor { player.viewModel.isPlaying.value }
        return player
    }

    /**
     * An entry for a 30 s film at the given position and speed, last watched now.
     */
    private fun entry(file: File, positionMs: Long, speed: Float) = WatchEntry(file.name, Uri.fromFile(file).toString(),
        file.path, "clip", 30_000, positionMs, System.currentTimeMillis(), null, null, null, null, 0, speed)

    @Test
    fun opensAndPlaysTheClip() {
        val player = open(wav(30))
        val vm = player.viewModel
        assertEquals("clip", vm.currentMedia()?.title)
        // The duration comes from the WAV header: 30 s.
        assertEquals(30_000L, vm.duration.longValue)
        assertTrue(Host.findText(player, "0:30"))
        Host.idle(2.0)
        // After 2 s of run time, the position lands in a window around 2 s.
        assertTrue(vm.positionMs.longValue in 1_500L..3_000L)

        val gone = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(app.filesDir, "gone.mp4")), "video/mp4")
        val failed = (Host.launch(gone) as PlayerActivity).viewModel
        // A missing file ends in a load-error message instead of playback.
        waitFor { failed.loadError.value != null }
        assertEquals("\u0641\u0627\u06cc\u0644 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u0634\u0627\u06cc\u062f \u062c\u0627\u0628\u0647\u200c\u062c\u0627 \u06cc\u0627 \u067e\u0627\u06a9 \u0634\u062f\u0647", failed.loadError.value)
    }

    @Test
    fun transportPausesSeeksAndRestartsAfterTheEnd() {
        val vm = open(wav(12)).viewModel
        // Pauses first; the seek below is checked while paused, so it moves by exactly 10 s.
        vm.playPause()
        assertFalse(vm.player.isPlaying)
        val before = vm.player.currentPosition
        vm.seekBy(10_000)
        assertEquals(before + 10_000L, vm.player.currentPosition)
        vm.playPause()
        // The clip is 12 s and playback starts from about 10 s, so 3 s of play reaches the end and
        // playback stops.
        Host.idle(3.0)
        assertFalse(vm.isPlaying.value)
        // Play after the end restarts from the beginning, so the position is back under 1 s.
        vm.playPause()
        Host.idle(0.5)
        assertTrue(vm.player.isPlaying)
        assertTrue(vm.player.currentPosition < 1_000L)
    }

    @Test
    fun audioTracksOfAnMp4AreChosenInTheSheet() {
        // A 60 s MP4 header with two sound traks: German and Spanish (mdhd's packed language, hdlr 'soun').
        fun box(type: String, vararg body: ByteArray) =
            body.reduce(ByteArray::plus).let { java.nio.ByteBuffer.allocate(8).putInt(8 + it.size).put(type.toByteArray()).array() + it }
        // The mdhd box starts with 20 zero bytes (version, flags, times, timescale, duration),
        // then the language as three 5-bit letters, each minus 0x60. For "ger" the letters are 7,
        // 5 and 18, packed to 7346 and stored as 0x1C 0xB2. The hdlr box has 8 zero bytes before
        // its handler type.
        fun sound(language: String) = box("trak", box("mdia", box("mdhd", ByteArray(20),
            language.fold(0) { code, c -> code shl 5 or c.code - 0x60 }.let { byteArrayOf((it shr 8).toByte(), it.toByte()) }),
            box("hdlr", ByteArray(8), "soun".toByteArray())))
        // A version-0 mvhd with timescale 1000 at offset 12 and duration 60000 at offset 16,
        // giving a 60 s film.
        val mvhd = java.nio.ByteBuffer.allocate(20).putInt(12, 1000).putInt(16, 60_000).array()
        val file = File(app.filesDir, "two.mp4")
            .apply { writeBytes(box("ftyp", "isom".toByteArray(), ByteArray(4)) + box("moov", box("mvhd", mvhd), sound("ger"), sound("spa"))) }
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4")) as PlayerActivity
        waitFor { player.viewModel.isPlaying.value }
        Host.tapText(player, "تنظیمات")
        assertTrue(Host.findText(player, "آلمانی"))
        Host.tapText(player, "اسپانیایی")
        // The two audio groups appear in file order: German is deselected and Spanish is selected.
        assertEquals(listOf(false, true), player.viewModel.player.currentTracks.groups.map { it.isSelected })
    }

    @Test
    fun libraryVideoIsSavedAndBackHomeInContinueWatching() {
        // The same box layout written byte by byte: a 16-byte ftyp, then a 36-byte moov whose
        // 28-byte mvhd gives timescale 1000 and duration 60000, for 52 bytes in all.
        val mp4 = java.nio.ByteBuffer.allocate(52).putInt(16).put("ftypisom".toByteArray()).putInt(0)
            .putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0)
            .putInt(1000).putInt(60_000)
        // The file is placed in the media store and the read permission granted, so the home
        // library lists it.
        File(Host.mediaStore(), "clip.mp4").writeBytes(mp4.array())
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO")
        val home = Host.launch(Host.launcherIntent())
        // Once the scan is done, the library shows a folder with one video.
        waitFor { Host.findText(home, "۱ ویدیو") }
        Host.tapText(home, "۱ ویدیو")
        Host.tapText(home, "clip.mp4")
        Host.followStartedActivities()
        val player = Host.top() as PlayerActivity
        waitFor { player.viewModel.isPlaying.value }
        Host.idle(11.0)
        // The saved position must reach 9 s before leaving, so there is progress to continue from.
        waitFor { db.findByMediaKey("clip.mp4")!!.positionMs >= 9_000L }
        player.back()
        Host.followStartedActivities()
        // Back on the home screen, the continue-watching row lists the clip by its title.
        waitFor { Host.findText(home, "clip") }
    }

    private fun waitFor(check: () -> Boolean) {
        // A wall-clock limit of 10 s; once it passes, the assertion fails the test instead of
        // looping forever.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end)
            // Runs Host forward a tenth of a second each round so that main-thread work can
            // complete.
            Host.idle(0.1)
        }
    }

    @Test
    fun windowKeepsScreenOnAndTurnsForTallVideoUntilToggled() {
        val player = open(wav(5))
        // The player keeps the screen on while it is open.
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A film opens in sensor landscape by default.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        // A ratio below 1 means a tall film; applying the snapshot notifications makes observers
        // see the change at once.
        player.viewModel.aspectRatio.floatValue = 0.5f
        Snapshot.sendApplyNotifications()
        Host.idle(0.1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.requestedOrientation)
        // Once the user toggles orientation, a tall ratio no longer turns the screen, so it stays
        // landscape.
        player.toggleOrientation()
        player.viewModel.aspectRatio.floatValue = 0.4f
        Snapshot.sendApplyNotifications()
        Host.idle(0.1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
    }

    @Test
    fun leavingEntersPictureInPictureWithClampedRatio() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val player = open(wav(5))
        // The 3.0 ratio is wider than the requested range allows, so it is clamped and requested
        // as 2.38.
        player.viewModel.aspectRatio.floatValue = 3f
        // Leaving the app is what triggers entry into picture-in-picture.
        ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(player)
        assertEquals(2.38f, lastPip!!.aspectRatio!!.toFloat(), 0.001f)
        // Android then tells the activity that it is in picture-in-picture: the compact overlay replaces the controls.
        assertTrue(Host.findText(player, "قفل صفحه"))
        // Android's report of the mode change swaps the full controls, including their screen-lock
        // button, for the compact overlay.
        player.onPictureInPictureModeChanged(true, player.resources.configuration)
        Snapshot.sendApplyNotifications()
        Host.idle(0.5)
        assertFalse(Host.findText(player, "قفل صفحه"))
    }

    @Test
    fun brokenFileDoesNotEnterPictureInPicture() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // Plain text is not a playable file, so loading fails.
        val broken = File(app.filesDir, "broken.mp4").apply { writeText("not a film") }
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(broken), "video/mp4")) as PlayerActivity
        waitFor { player.viewModel.loadError.value != null }
        ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(player)
        // A film that failed to load never asks for picture-in-picture.
        assertEquals(null, lastPip)
    }

    @Test
    fun sceneLinkOpensTheFilmAtItsStartAndPausesAtItsEnd() {
        val file = wav(30)
        // The film is saved to the watch database so the scene link can find it; the link asks for
        // a start at 5 s and an end at 7 s.
        db.save(entry(file, 0, 1f))
        val player = Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("viwaplayer://scene?key=clip.wav&t=5&end=7")))
        val vm = (player as PlayerActivity).viewModel
        waitFor { vm.isPlaying.value }
        // Playback starts near 5 s, within the asserted window.
        assertTrue(vm.player.currentPosition in 4_600L..4_700L)
        Host.idle(4.0)
        assertFalse(vm.player.isPlaying)
        // After 4 s, the player has paused just past the 7 s end.
        assertTrue(vm.player.currentPosition in 7_500L..7_700L)

        // A scene key with no film in the database finishes the activity and shows a toast.
        val missing = Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("viwaplayer://scene?key=other.mkv&t=5")))
        waitFor { missing.isFinishing }
        assertEquals("فیلم این صحنه روی این گوشی پیدا نشد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signInFromThePlayerOpensLogin() {
        val player = open(wav(5))
        // The player's sign-in action opens LoginActivity tagged with the "player" source.
        player.openLogin()
        Host.followStartedActivities()
        val login = Host.top()
        assertTrue(login is LoginActivity)
        assertEquals("player", login!!.intent.getStringExtra("from"))
    }

    @Test
    fun resumeRuleAndSpeedClamp() {
        val file = wav(30)
        // A film saved at 20 s of 30 s resumes there, and its stored speed of 5 falls back to 1.
        db.save(entry(file, 20_000, 5f))
        val vm = open(file).viewModel
        assertEquals(20_000L, vm.resumedFromMs.value)
        assertTrue(vm.player.currentPosition in 20_000L..21_000L)
        assertEquals(1f, vm.playbackSpeed.floatValue)

        val finished = wav(30, "done.wav")
        // At 29 s of 30 s the film counts as finished: it does not resume, but its stored 2x speed
        // is kept.
        db.save(entry(finished, 29_000, 2f).copy(mediaKey = finished.name))
        val vm2 = open(finished).viewModel
        assertEquals(null, vm2.resumedFromMs.value)
        assertEquals(2f, vm2.player.playbackParameters.speed)

        val early = wav(30, "early.wav")
        db.save(entry(early, 4_000, 1f).copy(mediaKey = early.name))
        // At 4 s the film is too early in to resume.
        assertEquals(null, open(early).viewModel.resumedFromMs.value)
    }

    companion object {
        /**
         * Written by PipShadow and read by the tests; setUp clears it so a request from an earlier
         * test never shows up.
         */
        var lastPip: PictureInPictureParams? = null
    }
}
