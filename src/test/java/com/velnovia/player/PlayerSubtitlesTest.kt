/*
 * Exercises the player's two subtitle lines under Robolectric: the embedded tracks of a generated
 * MKV, a picked SRT in a legacy encoding, saving a shifted track, and the online search for
 * subscribers and for signed-out users. Films are opened by VIEW intents, and each test waits
 * until their cues load, because files are read on IO threads while only the main thread is run
 * forward here. Document pickers are answered by feeding a result to the activity's pending
 * request. Analytics events are checked in Analytics.pending, which each test clears first.
 */
package com.velnovia.player

import android.app.Activity
import android.content.Intent
import account.login.AuthManager
import analytics.Analytics
import android.net.Uri
import app.matroska.LegacyCharsets
import app.matroska.SubtitlesTest
import backend.Backend
import com.velnovia.player.account.LoginActivity
import com.velnovia.player.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import app.player.SearchStatus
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
        // Robolectric keeps the process's statics across test classes: events of earlier tests are dropped.
        synchronized(Analytics.pending) { Analytics.pending.clear() }
    }

    /** Plays an MKV with an English and a Persian text track to 2 s, inside a cue of each (a new [name] per test:
     *  the watch history outlives a test). */
    private fun openFilm(name: String): PlayerActivity {
        // The generated file has an English track and a Persian track; each test needs its own
        // file name because the watch history is kept between tests.
        val film = Uri.fromFile(SubtitlesTest.mkv(File(app.filesDir, "$name.mkv")))
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(film, "video/x-matroska")) as PlayerActivity
        Host.idle(1.0)
        // Cues for both lines must be loaded before any test looks at them; the idle before gives
        // the load time to start, and the idle after lets the cues render.
        waitFor { player.viewModel.primaryCues.value.isNotEmpty() && player.viewModel.secondaryCues.value.isNotEmpty() }
        Host.idle(1.0)
        return player
    }

    /** Runs what the main thread is handed, without moving its clock, until [done] (the files are read on IO threads). */
    private fun waitFor(done: () -> Boolean) {
        // Runs up to 500 rounds of 20 ms, about 10 s in all. If done never holds, it returns
        // without failing, and the next assertion reports the problem.
        repeat(500) { if (done()) return; Thread.sleep(20); Host.idleMain() }
    }

    /** Answers the document picker or creator the player started with [uri]. */
    private fun answer(player: PlayerActivity, uri: Uri, done: () -> Boolean) {
        // Takes the pending picker or creator request and completes it with RESULT_OK and the
        // given uri, as the system would after a choice.
        val started = shadowOf(player).nextStartedActivityForResult
        shadowOf(player).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor(done)
        Host.render(player)
    }

    /** Opens the settings sheet from the controls' subtitle button (a tap on the video shows the controls). */
    private fun openSheet(player: PlayerActivity) {
        // The subtitle button is part of the controls; if its label is not found, a tap at the
        // upper middle of the screen shows the controls.
        if (!Host.findText(player, "زیرنویس")) Host.tap(player, player.window.decorView.width / 2f, player.window.decorView.height * 0.3f)
        Host.tapText(player, "زیرنویس")
    }

    /** Taps the last chip named [text] (a track is offered for the first line, then for the second). */
    private fun tapLast(player: PlayerActivity, text: String) =
        Host.texts(player).last { it.text == text }.bounds.center.let { Host.tap(player, it.x, it.y) }

    @Test
    fun sheetChoosesEachLinesTrackAndTurnsTheFirstOff() {
        val player = openFilm("Film4")
        openSheet(player)
        assertTrue(Host.findText(player, "تنظیمات پخش"))
        // Picks the English chip for the second line, then the Persian chip for the first line.
        tapLast(player, "انگلیسی")
        Host.tapText(player, "Farsi · فارسی")
        // Waits until the first cue of the first line is the Persian text, which shows the track
        // switch has loaded.
        waitFor { player.viewModel.primaryCues.value.firstOrNull()?.text == "سلام" }
        // The first line is now track mkv:2 and the second line is track mkv:1.
        assertEquals("mkv:2" to "mkv:1", player.viewModel.currentPrimarySubtitle()?.id to player.viewModel.currentSecondarySubtitle()?.id)
        // "Off" clears only the first line: the Persian text disappears while the English second
        // line stays.
        Host.tapText(player, "خاموش")
        assertEquals(null, player.viewModel.currentPrimarySubtitle())
        assertTrue(!Host.findText(player, "سلام") && Host.findText(player, "Hello"))
        Host.tapText(player, "Farsi · فارسی")
        waitFor { player.viewModel.primaryCues.value.isNotEmpty() }
        // After the sheet closes, the Persian line chosen again is left on screen.
        Host.tapText(player, "بستن")
        assertTrue(Host.findText(player, "سلام") && !Host.findText(player, "تنظیمات پخش"))
    }

    @Test
    fun embeddedEnglishAndPersianLinesShowTogether() {
        val player = openFilm("Film")
        // With no choice made, track 1 (English) is the first line and track 2 (Persian) is the
        // second.
        assertEquals("mkv:1" to "mkv:2", player.viewModel.currentPrimarySubtitle()?.id to player.viewModel.currentSecondarySubtitle()?.id)
        assertTrue(Host.findText(player, "Hello"))
        assertTrue(Host.findText(player, "سلام"))
        // Both embedded tracks are written to the subtitle cache, one entry each, so the cache
        // holds exactly two.
        assertEquals(2, File(app.filesDir, "subtitle-cache").list()!!.size)
    }

    @Test
    fun pickedCp1256PersianFileBecomesTheSecondLine() {
        val player = openFilm("Film2")
        val line = "سلام دوست من، حالت خوب است و هوا خوب است"
        val srt = File(app.filesDir, "film-fa.srt").apply {
            // The single cue is encoded in Windows-1256, so the line reads back correctly only if
            // the player detects that encoding.
            writeBytes("1\n00:00:01,000 --> 00:00:05,000\n$line\n\n".toByteArray(LegacyCharsets.windows1256))
        }
        openSheet(player)
        Host.tapText(player, "انتخاب فایل زیرنویس")
        // The sheet is closed before the picker answers, so the new cue shows on the video.
        Host.tapText(player, "بستن")
        answer(player, Uri.fromFile(srt)) {
            // Waits both for the decoded cue and for the analytics event, which is sent after the
            // load.
            player.viewModel.secondaryCues.value.firstOrNull()?.text == line && Analytics.pending.any { it.getString("event") == "player_subtitle_picked" }
        }
        // A picked file gets an ext: id built from its uri and becomes the second line.
        assertEquals("ext:${Uri.fromFile(srt)}", player.viewModel.currentSecondarySubtitle()?.id)
        assertTrue(Host.findText(player, line))
        val picked = Analytics.pending.last { it.getString("event") == "player_subtitle_picked" }.getJSONObject("properties")
        // The event reports a successful load, Persian text detected, and one cue.
        assertEquals("true true 1", "${picked.get("ok")} ${picked.get("persian")} ${picked.get("lines")}")
    }

    @Test
    fun shiftedSubtitleIsSavedAsSrt() {
        val player = openFilm("Film3")
        // Shifts every cue by +250 ms before saving.
        player.viewModel.adjustSubtitleOffset(250)
        openSheet(player)
        Host.tapText(player, "ذخیره زیرنویس")
        // The creator is offered a title made of the film's name, the track language and .srt.
        assertEquals("Film3.en.srt", shadowOf(player).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(app.filesDir, "saved.srt")
        answer(player, Uri.fromFile(out)) { out.length() > 0 }
        // The single cue, at 1.000 to 3.000 s in the film, is written shifted to 1.250 to 3.250 s.
        assertEquals("1\n00:00:01,250 --> 00:00:03,250\nHello\n\n", out.readText())
    }

    /** Plays a silent WAV named like a film release and opens the settings sheet's subtitle search page. */
    private fun openSearch(): PlayerActivity {
        // The header describes 16-bit mono at 8 kHz, which is 16000 bytes per second, so 160000
        // data bytes make 10 s; 160036 is that plus the 36 header bytes after the size field.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(160036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(160000)
        val wav = File(app.filesDir, "Some.Film.2019.wav").apply { writeBytes(header.array() + ByteArray(160000)) }
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(wav), "video/x-wav")) as PlayerActivity
        // The search page needs the current media, so it is opened only once the player has it.
        waitFor { player.viewModel.currentMedia() != null }
        Host.tapText(player, "زیرنویس")
        Host.tapText(player, "جستجوی زیرنویس")
        return player
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Test
    fun subscriberFindsDownloadsAndShowsAnOnlineSubtitle() {
        Backend.addUser("Sara", "sara@mail.example")
        Backend.makePremium("sara@mail.example")
        runBlocking { AuthManager.signInWithEmail("sara@mail.example", "password123") }
        // The premium flag arrives with the session, so the search page is opened only after the
        // flag is set.
        waitFor { AuthManager.session.value?.isPremium == true }
        // This is the only subtitle the backend serves, and its name does not match the query
        // taken from the film name.
        Backend.putFile("/subtitles/Other.Cut.en.srt", "1\n00:00:00,000 --> 00:01:00,000\nFrom the internet\n".toByteArray())
        val player = openSearch()
        // The query from the file name finds nothing; the user types another and presses the keyboard's search key.
        waitFor { player.viewModel.subtitleSearch.status == SearchStatus.Empty }
        // The query shown is the file name with its dots turned into spaces, and the empty-result
        // label is displayed.
        assertTrue(Host.findText(player, "Some Film 2019") && Host.findText(player, SearchStatus.Empty.label))
        Host.typeText(player, "other cut")
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
        // Runs the search field's keyboard action directly, as pressing the search key would.
        player.composeScene!!.semanticsOwners.flatMap { nodes(it.rootSemanticsNode) }
            .first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!()
        waitFor { player.viewModel.subtitleSearch.resultsFlow.value.isNotEmpty() }
        Host.tapText(player, "Other.Cut.en")
        waitFor { Analytics.pending.any { it.getString("event") == "player_subtitle_downloaded" } }
        val done = Analytics.pending.last { it.getString("event") == "player_subtitle_downloaded" }.getJSONObject("properties")
        // The download event reports success, the language en, and one cue.
        assertEquals("true en 1", "${done.get("ok")} ${done.get("language")} ${done.get("lines")}")
        // The downloaded cue is shown on the video.
        assertTrue(Host.findText(player, "internet"))
    }

    @Test
    fun signedOutUserIsAskedToSignIn() {
        // With no session, the search page shows the sign-in prompt instead of results.
        AuthManager.setSession(null)
        val player = openSearch()
        assertTrue(Host.findText(player, "برای جستجوی زیرنویس وارد حساب شوید"))
        Host.tapText(player, "دیدن اشتراک ویژه")
        Host.tapText(player, "ورود")
        Host.followStartedActivities()
        // The premium button sends the user outside the app to the paywall link, and it is the
        // only external intent.
        assertEquals("exampleapp://paywall", Host.externalIntents.single().dataString)
        // Sign-in from the player opens LoginActivity with "player" as its source.
        assertEquals("player", (Host.top() as LoginActivity).intent.getStringExtra("from"))
    }
}
