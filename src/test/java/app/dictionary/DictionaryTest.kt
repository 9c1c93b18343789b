/*
 * Robolectric tests of the dictionary lookup flow, driving LookupViewModel directly and, through
 * PlayerActivity, the word sheet opened from a subtitle line. Each test runs against the
 * in-process Backend, which setUp starts and resets. The view model's work is awaited by polling
 * with settle or waitOn, not through callbacks. Session and box words live in AuthManager for the
 * whole process, so setUp clears them before building the view model. Player tests write a WAV
 * clip and an SRT file to the app's files folder, launch the player on them, then tap or drag over
 * the subtitle text.
 */
package app.dictionary

import account.login.AuthManager
import account.login.Session
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Move
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Press
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Release
import androidx.compose.ui.input.pointer.PointerType
import app.compose.lambdas.lookupStep
import app.playback.WatchDatabase
import app.player.PlaybackResetter
import backend.Backend
import com.velnovia.player.account.LimitKind
import com.velnovia.player.player.PlayerActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Host

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var vm: LookupViewModel

    @Before
    fun setUp() {
        // Reset after start gives each test an empty request log, which the request counts below
        // depend on.
        Backend.start()
        Backend.reset()
        AuthManager.session.value = null
        AuthManager.boxWords.value = emptySet()
        // The view model runs on the main dispatcher, so its coroutines only advance when the main
        // looper is idled, as settle does.
        vm = LookupViewModel(app, CoroutineScope(Dispatchers.Main), PlaybackResetter(null, null, null, null, null))
    }

    @After
    fun signOut() {
        // Process-wide: the next test starts signed out and with its own database.
        AuthManager.session.value = null
        WatchDatabase.instance = null
    }

    private fun signIn() {
        // The token comes from Backend.addUser, so requests sent while signed in are accepted by
        // the backend.
        AuthManager.session.value = Session(Backend.addUser("Sara", "sara@mail.example"), "u1", "Sara", null, false)
    }

    /** Runs the main looper until the view model's IO work and its answers have landed. */
    private fun settle(until: () -> Boolean) {
        // Polls for up to 10 s. Each pass idles the main looper so posted results are applied,
        // then sleeps 20 ms so IO threads can finish. The final assert names the state it got
        // stuck in.
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out in state ${vm.currentState()}", until())
    }

    private fun look(text: String, mode: LookupMode = LookupMode.Word) {
        // Mode and text are set before lookupInput, which reads both.
        vm.mode = mode
        vm.inputText = text
        vm.lookupInput()
    }

    @Test
    fun lemmaCandidatesAreTriedInOrder() {
        // The suffix literals are blanked, so every long word takes the first rule.
        assertEquals(listOf("running", "runn"), DictionaryLookup.lemmaCandidates("running"))
        // A plural yields the word itself, the word minus one letter and the word minus two. A
        // phrase with a space comes back unchanged as its only candidate.
        assertEquals(listOf("cats", "cat", "ca"), DictionaryLookup.lemmaCandidates("cats"))
        assertEquals(listOf("give up"), DictionaryLookup.lemmaCandidates("give up"))
        // An in-memory database with the words table shape that lookupStep queries; lookupStep
        // tries the candidates in order and returns the first match.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE words (headword TEXT, pos TEXT, phonetic TEXT, translation TEXT, example TEXT)")
        db.execSQL("INSERT INTO words VALUES ('cat', 'n.', 'kat', 'گربه', 'A cat sat.')")
        // For the list cats, cat, ca, "cats" finds no row and "cat" matches. The 2 form returns a
        // FaRow of headword, part of speech, phonetic and translation. The 1 form returns an EnRow
        // with the example instead. No match gives null.
        assertEquals(FaRow("cat", "n.", "kat", "گربه"), lookupStep(2, listOf("cats", "cat", "ca"))(db))
        assertEquals(EnRow("n.", "kat", "A cat sat."), lookupStep(1, listOf("cat"))(db))
        assertEquals(null, lookupStep(2, listOf("dog"))(db))
    }

    @Test
    fun freeLimitRollsOverDailyAndRefusesPastTheSet() {
        val prefs = app.getSharedPreferences("free_limits", Context.MODE_PRIVATE)
        // Seeds a past day with ten counted meanings and one translation, so the first lookup must
        // roll the day over and drop both sets.
        prefs.edit().putString("day", "2000-01-01").putStringSet("meaning", (1..10).map { "w$it" }.toSet())
            .putStringSet("translation", setOf("x")).apply()
        look("apple")
        // The day is rewritten as today in yyyy-MM-dd form and the meaning set holds only the new
        // word. The translation set is removed rather than left empty.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), prefs.getString("day", null))
        assertEquals(setOf("apple"), prefs.getStringSet("meaning", null))
        assertEquals(null, prefs.getStringSet("translation", null))
        (2..LimitKind.Meaning.dailyLimit).forEach { look("word$it") }
        assertTrue(vm.currentState() !is LimitReached)
        // The test expects "Apple!" to count as the apple already in the set, so it is not refused
        // even at the limit.
        look("Apple!")
        assertTrue(vm.currentState() !is LimitReached)
        // A new word past the limit gives LimitReached for the Meaning kind.
        look("pear")
        assertEquals(LimitReached(LimitKind.Meaning, false), vm.currentState())
        // Phrase lookups are not refused by the full meaning set.
        look("give up", LookupMode.Phrase)
        assertTrue(vm.currentState() !is LimitReached)
    }

    @Test
    fun saveRequestTypeAndContext() {
        val idiom = ChipUi(SentencePhrase("break a leg", PhraseType.Idiom, "موفق باشی"), ChipStatus.Idle, false)
        val phrasal = ChipUi(SentencePhrase("give up", PhraseType.PhrasalVerb, "تسلیم شدن"), ChipStatus.Idle, false)
        val own = ChipUi(SentencePhrase("Go on.", PhraseType.Other, ""), ChipStatus.Idle, true)
        // An idiom is saved with type idiom and a phrasal verb with type word. While no
        // contextText is set, both keep the given sentence as context.
        assertEquals("idiom" to "Break a leg.", vm.buildSaveRequest(idiom, "Break a leg.").let { it.type to it.contextSentence })
        assertEquals("word" to "Break a leg.", vm.buildSaveRequest(phrasal, "Break a leg.").let { it.type to it.contextSentence })
        vm.contextText = "Go on."
        // A chip whose third flag is true and whose text equals contextText gets no context
        // sentence, since it would only repeat the phrase.
        assertEquals(null, vm.buildSaveRequest(own, "Go on.").contextSentence)
        // Once contextText is set, it replaces the sentence passed in.
        assertEquals("Go on.", vm.buildSaveRequest(phrasal, "x").contextSentence)
        vm.contextText = "Go on, then."
        assertEquals("Go on, then.", vm.buildSaveRequest(own, "Go on.").contextSentence)
    }

    @Test
    fun saveAllGoesOnAfterAFailure() {
        signIn()
        // The blank middle phrase is expected to fail to save while the two around it succeed.
        val chips = listOf("give up", "", "take off").map { ChipUi(SentencePhrase(it, PhraseType.PhrasalVerb, "-"), ChipStatus.Idle, false) }
        vm.setState(SentenceState(SentenceUi("They give up and take off.", false, Ready("-", chips, false))))
        vm.saveAll()
        // savingAll turns false only when the whole batch is done, so this waits past all three
        // requests.
        settle { ((vm.currentState() as SentenceState).ui.state as Ready).savingAll.not() }
        val ui = (vm.currentState() as SentenceState).ui
        // The failed chip returns to Idle, the others are Saved, and one error is reported for the
        // batch.
        assertEquals(listOf(ChipStatus.Saved, ChipStatus.Idle, ChipStatus.Saved), (ui.state as Ready).chips.map { it.status })
        assertTrue(ui.saveError != null)
        // Three POSTs show that saving went on past the failure rather than stopping at it.
        assertEquals(3, Backend.requests().count { it == "POST /api/v1/me/flashcards" })
    }

    @Test
    fun undoDeletesTheLocalAndTheRemoteCard() {
        signIn()
        // A scene reference is set so the added card carries the scene it came from.
        vm.scene = SceneRef(1000, 2000, "film-1", "Film")
        val entry = LexicalEntry(null, "verb", null, "دویدن", emptyList(), null, false, true)
        vm.setState(Lexical(LexicalUi("run", false, entry, ExplainAvailable, SaveAvailable)))
        vm.add()
        settle { vm.currentState() is SavedState }
        // Counts local rows for the word in the saved table of the view model's database.
        val rows = { vm.database.readableDatabase.rawQuery("SELECT card_id FROM saved WHERE word = 'run'", null).use { it.count } }
        assertEquals(1, rows())
        assertTrue("run" in AuthManager.boxWords.value)
        vm.undo()
        // Undo switches the screen back to Lexical at once. The local delete, the box update and
        // the remote DELETE land later.
        assertTrue(vm.currentState() is Lexical)
        settle { rows() == 0 && "run" !in AuthManager.boxWords.value && Backend.requests().any { it.startsWith("DELETE") } }
    }

    @Test
    fun errorsMapToScreens() {
        // Text in Persian script is refused with NotEnglish before any lookup.
        look("سلام")
        assertEquals(NotEnglish("سلام"), vm.currentState())
        look("serendipity")
        // With no local entry and no session, the AI explanation is blocked with
        // ExplainLoginRequired.
        settle { (vm.currentState() as? Lexical)?.ui?.aiBlocked == ExplainLoginRequired }
        signIn()
        look("serendipity")
        // Once signed in, the same word is answered by the backend's AI explain and marked fromAi.
        settle { (vm.currentState() as? Lexical)?.ui?.entry?.fromAi == true }
        // With the backend stopped the request fails and maps to Failed with the word and true.
        // The finally block restarts the backend for later tests.
        Backend.stop()
        try {
            look("quixotic")
            settle { vm.currentState() is Failed }
            assertEquals(Failed("quixotic", true), vm.currentState())
        } finally {
            Backend.start()
        }
    }

    @Test
    fun lateAnswersStayWithTheWordTheyWereAskedFor() {
        signIn()
        val shown = { vm.currentState() as? Lexical }
        val explains = { Backend.requests().count { it == "POST /api/v1/ai/explain" } }
        /** [ask] sends an explain request that answers late, while [next] is looked up and shown. */
        fun lateWhileShowing(next: String, ask: () -> Unit) {
            // Delays the next explain answer by 1000 ms, so it arrives after the next word is
            // already shown.
            Backend.answerNextLate("/api/v1/ai/explain", 1_000)
            val before = explains()
            ask()
            // Waits until the late request has really been sent before looking up the next word.
            settle { explains() > before }
            look(next)
            // Past the late answer, which then has landed.
            val end = System.currentTimeMillis() + 2_000
            settle { System.currentTimeMillis() >= end }
            // The late answer must not replace the newer word.
            assertEquals(next, shown()?.ui?.headword)
        }
        lateWhileShowing("beta") { look("alpha") }
        // The entry shown for beta is beta's own AI answer, not alpha's late one.
        assertEquals("«beta»", shown()!!.ui.entry!!.main)
        lateWhileShowing("gamma") { vm.requestAiExplain() }
        // gamma's explain state stays ExplainAvailable; the late answer to the earlier explain
        // request does not overwrite it.
        assertEquals(ExplainAvailable, shown()!!.ui.explain)
    }

    /** The player on a silent 30 s clip with an English subtitle line from 0 to 20 s. */
    private fun playerWithSubtitle(): PlayerActivity {
        // data is 30 s at the 16000 bytes per second the header declares, giving 480000 zero
        // bytes. The RIFF size is 36 plus that, counting every byte after its first eight.
        val data = 30 * 16000
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        val clip = File(app.filesDir, "pick.wav").apply { writeBytes(header.array() + ByteArray(data)) }
        val srt = File(app.filesDir, "pick.en.srt").apply { writeText("1\n00:00:00,000 --> 00:00:20,000\nThey had to give up the fight.\n") }
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/x-wav")) as PlayerActivity
        // Playback must be running first, because the pick tests check that picking a word pauses
        // it.
        waitOn(player) { player.viewModel.isPlaying.value }
        // Loaded (again, if the film's own subtitle scan deselected it) until the line shows.
        waitOn(player) {
            if (player.viewModel.primarySubtitle.value == null) {
                runBlocking { player.viewModel.loadSubtitleFile(Uri.fromFile(srt), "pick.en.srt", "en") }
            }
            Host.findText(player, "fight.")
        }
        return player
    }

    private fun waitOn(player: PlayerActivity, check: () -> Boolean) {
        // Works like settle but idles the whole Host in 0.1 steps so the player's UI updates; on
        // timeout it lists the texts on screen.
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) {
            Host.idle(0.1)
            Thread.sleep(20)
        }
        assertTrue("timed out; texts: ${Host.texts(player).map { it.text }}", check())
    }

    @Test
    fun pickedWordPausesAndOpensTheSheetClosingResumes() {
        val player = playerWithSubtitle()
        Host.tapText(player, "give")
        // Signed out, and no local entry (the dictionary file's name is blank): the sign-in card.
        waitOn(player) { Host.findText(player, "این یکی تو دیکشنری نیست") }
        // Opening the sheet pauses playback.
        assertTrue(!player.viewModel.player.isPlaying)
        Host.idle(1.0) // the sheet slides in
        // Closing the sheet must resume playback and remove the sheet's text.
        Host.tapText(player, "بستن")
        waitOn(player) { player.viewModel.player.isPlaying && !Host.findText(player, "ویوا پلیر") }
    }

    @Test
    fun dragAcrossTwoWordsPicksThePhrase() {
        val player = playerWithSubtitle()
        // Centres of the two word nodes, used as touch positions.
        val give = Host.textNode(player, "give")!!.bounds.center
        val up = Host.textNode(player, "up")!!.bounds.center
        val scene = (player as ComponentActivity).composeScene!!
        // Press on give, move through the midpoint to up and release there: a single touch drag
        // across both words.
        for ((type, at) in listOf(Press to give, Move to (give + up) / 2f, Move to up, Release to up)) {
            scene.sendPointerEvent(type, at, type = PointerType.Touch)
        }
        // The sheet shows the two-word phrase, and playback is paused.
        waitOn(player) { Host.findText(player, "give up") }
        assertTrue(!player.viewModel.player.isPlaying)
    }

    @Test
    fun signedInPickShowsTheExplanationAndAddThenUndoKeepsTheBoxInStep() {
        val player = playerWithSubtitle()
        // Signing in after the player starts makes the sheet offer adding the word to the box.
        signIn()
        Host.tapText(player, "give")
        waitOn(player) { Host.findText(player, "افزودن به جعبه لایتنر") }
        // The sheet must finish sliding in before its button takes a tap.
        Host.idle(1.0) // the sheet slides in
        Host.tapText(player, "افزودن به جعبه لایتنر")
        waitOn(player) { Host.findText(player, "به لایتنر اضافه شد") }
        // Adding posts a flashcard to the backend.
        assertTrue(Backend.requests().contains("POST /api/v1/me/flashcards"))
        // Undo on the confirmation sends a DELETE for the card just created.
        Host.tapText(player, "لغو")
        waitOn(player) { Backend.requests().any { it.startsWith("DELETE /api/v1/me/flashcards/") } }
    }
}
