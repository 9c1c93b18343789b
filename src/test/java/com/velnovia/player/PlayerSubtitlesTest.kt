package com.velnovia.player

import android.app.Activity
import android.content.Intent
import analytics.Analytics
import android.net.Uri
import app.matroska.LegacyCharsets
import app.matroska.SubtitlesTest
import backend.Backend
import com.velnovia.player.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerSubtitlesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        Backend.start()
        Backend.reset()
    }

    /** Plays an MKV with an English and a Persian text track to 2 s, inside a cue of each (a new [name] per test:
     *  the watch history outlives a test). */
    private fun openFilm(name: String): PlayerActivity {
        val film = Uri.fromFile(SubtitlesTest.mkv(File(app.filesDir, "$name.mkv")))
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(film, "video/x-matroska")) as PlayerActivity
        Host.idle(1.0)
        waitFor { player.viewModel.primaryCues.value.isNotEmpty() && player.viewModel.secondaryCues.value.isNotEmpty() }
        Host.idle(1.0)
        return player
    }

    /** Runs what the main thread is handed, without moving its clock, until [done] (the files are read on IO threads). */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) { if (done()) return; Thread.sleep(20); Host.idleMain() }
    }

    /** Answers the document picker or creator the player started with [uri]. */
    private fun answer(player: PlayerActivity, uri: Uri, done: () -> Boolean) {
        val started = shadowOf(player).nextStartedActivityForResult
        shadowOf(player).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor(done)
        Host.render(player)
    }

    @Test
    fun embeddedEnglishAndPersianLinesShowTogether() {
        val player = openFilm("Film")
        assertEquals("mkv:1" to "mkv:2", player.viewModel.currentPrimarySubtitle()?.id to player.viewModel.currentSecondarySubtitle()?.id)
        assertTrue(Host.findText(player, "Hello"))
        assertTrue(Host.findText(player, "سلام"))
        assertEquals(2, File(app.filesDir, "subtitle-cache").list()!!.size)
    }

    @Test
    fun pickedCp1256PersianFileBecomesTheSecondLine() {
        val player = openFilm("Film2")
        val line = "سلام دوست من، حالت خوب است و هوا خوب است"
        val srt = File(app.filesDir, "film-fa.srt").apply {
            writeBytes("1\n00:00:01,000 --> 00:00:05,000\n$line\n\n".toByteArray(LegacyCharsets.windows1256))
        }
        player.openSubtitlePicker()
        answer(player, Uri.fromFile(srt)) {
            player.viewModel.secondaryCues.value.firstOrNull()?.text == line && Analytics.pending.any { it.getString("event") == "player_subtitle_picked" }
        }
        assertEquals("ext:${Uri.fromFile(srt)}", player.viewModel.currentSecondarySubtitle()?.id)
        assertTrue(Host.findText(player, line))
        val picked = Analytics.pending.last { it.getString("event") == "player_subtitle_picked" }.getJSONObject("properties")
        assertEquals("true true 1", "${picked.get("ok")} ${picked.get("persian")} ${picked.get("lines")}")
    }

    @Test
    fun shiftedSubtitleIsSavedAsSrt() {
        val player = openFilm("Film3")
        player.viewModel.adjustSeekOffset(250)
        player.subtitleSaver.launch(player.viewModel.buildSubtitleFileName())
        assertEquals("Film3.en.srt", shadowOf(player).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(app.filesDir, "saved.srt")
        answer(player, Uri.fromFile(out)) { out.length() > 0 }
        assertEquals("1\n00:00:01,250 --> 00:00:03,250\nHello\n\n", out.readText())
    }
}
