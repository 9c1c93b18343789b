/*
 * Robolectric tests of subtitle handling: reading text tracks from a Matroska file, decoding
 * picked SRT files by charset, writing SRT with a time offset, and the online subtitle search. The
 * companion builds the MKV byte by byte with el, uint, str and block, nesting elements as
 * arguments. SubtitleCache is used through several fresh instances to show that cues survive
 * between opens. SubtitleSearchViewModel runs against the Backend with a callback that records
 * what a download delivers.
 */
package app.matroska

import android.content.ContextWrapper
import android.net.Uri
import account.login.AuthManager
import account.login.Session
import app.coroutine.CloseableScope
import app.dictionary.HttpException
import app.dictionary.QuotaException
import app.dictionary.SignedOutException
import app.player.SearchStatus
import app.player.MediaInfo
import app.player.SubtitleImportResult
import app.player.SubtitleSearchViewModel
import app.subtitles.srtText
import backend.Backend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        fun el(id: Long, vararg body: ByteArray): ByteArray {
            // Concatenates the child byte arrays in order.
            val data = body.fold(ByteArray(0)) { a, b -> a + b }
            // The id is written big-endian with leading zero bytes dropped, so 0xAE gives one byte
            // and 0x1A45DFA3 gives four.
            val idBytes = (3 downTo 0).map { (id shr (8 * it)).toByte() }.dropWhile { it == 0.toByte() }.toByteArray()
            val n = data.size
            // The size always takes eight bytes: a 1, three zeros, then n big-endian in the last
            // four. For str(0x4282, "matroska") that is 1,0,0,0,0,0,0,8 followed by the eight
            // letters.
            return idBytes + byteArrayOf(1, 0, 0, 0, (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()) + data
        }
        // The value is always written as four big-endian bytes, whatever its size.
        fun uint(id: Long, v: Long) = el(id, ByteArray(4) { (v shr (24 - 8 * it)).toByte() })
        fun str(id: Long, s: String) = el(id, s.toByteArray())
        // A block is the track number with its top bit set, the relative time as two big-endian
        // bytes, a zero byte, then the UTF-8 text.
        fun block(track: Int, rel: Int, text: String) = byteArrayOf((0x80 or track).toByte(), (rel shr 8).toByte(), rel.toByte(), 0) + text.toByteArray()

        /** A 10 s MKV with an English text track (a BlockGroup with a duration) and a Persian one (a SimpleBlock). */
        fun mkv(file: File): File = file.apply {
            // The assertions expect the English cue, at cluster time 1000 plus 0, to end 2000 ms
            // later at 3000. The Persian one, at 1000 plus 500, should end at 4500.
            writeBytes(el(0x1A45DFA3, str(0x4282, "matroska")) + el(0x18538067,
                el(0x1549A966, uint(0x2AD7B1, 1_000_000), el(0x4489, ByteBuffer.allocate(8).putDouble(10_000.0).array())),
                el(0x1654AE6B,
                    el(0xAE, uint(0xD7, 1), uint(0x83, 17), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, "eng")),
                    el(0xAE, uint(0xD7, 2), uint(0x83, 17), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, "per"), str(0x536E, "Farsi"))),
                el(0x1F43B675, uint(0xE7, 1000),
                    el(0xA0, el(0xA1, block(1, 0, "Hello")), uint(0x9B, 2000)),
                    el(0xA3, block(2, 500, "سلام")))))
        }
    }

    @Test
    fun embeddedTextTracksOfAnMkvAreListedReadAndCached() = runBlocking {
        val uri = Uri.fromFile(mkv(File(app.cacheDir, "film.mkv")))
        val media = MediaInfo(uri, "film.mkv", "film", null, "k1", uri)
        val tracks = SubtitleCache(app).let { cache ->
            cache.load(media, null).also {
                // The unnamed English track is labelled with a language name only; the named
                // Persian track shows its name before the language.
                assertEquals(listOf("mkv:1" to "انگلیسی", "mkv:2" to "Farsi · فارسی"), it.map { t -> t.id to t.label })
                // loadAllEmbedded returns every embedded track's cues, keyed by track id.
                assertEquals(mapOf("mkv:1" to listOf(Cue(1000, 3000, "Hello")), "mkv:2" to listOf(Cue(1500, 4500, "سلام"))), cache.loadAllEmbedded(uri))
            }
        }
        // The next open reads the cue cache, with no new scan.
        val next = SubtitleCache(app).apply { load(media, null) }
        assertEquals(listOf(Cue(1500, 4500, "سلام")), next.loadEmbeddedSync(uri, tracks[1]))
        // A cache made from a plain Context keeps its cues in the same folder, and Volley's apart from them.
        val plain = SubtitleCache(ContextWrapper(app)).apply { load(media, null) }
        assertEquals(listOf(Cue(1500, 4500, "سلام")), plain.loadEmbeddedSync(uri, tracks[1]))
        assertTrue(plain.volleyDir != plain.cacheDir)
    }

    @Test
    fun subtitleFilesAreDecodedByTheirCharset() {
        // A line in Persian script whose letters all exist in windows-1256, so that encoding can
        // carry it.
        val line = "سلام دنيا، اين يک آزمايش است با متن فارسي"
        fun read(bytes: ByteArray) = File(app.cacheDir, "s.srt").apply { writeBytes(bytes) }
            .let { SubtitleCache(app).loadPickedFile(Uri.fromFile(it), "s.srt")!!.single().text }
        val srt = { text: String -> "1\n00:00:01,000 --> 00:00:02,500\n$text\n\n" }
        assertEquals(line, read(srt(line).toByteArray(LegacyCharsets.windows1256)))
        assertEquals("Café", read(srt("Café").toByteArray(LegacyCharsets.windows1252)))
        // Kotlin's UTF_16LE encoding writes no byte order mark, so this file has none.
        assertEquals(line, read(srt(line).toByteArray(Charsets.UTF_16LE)))
        assertEquals(line, read(srt(line).toByteArray(Charsets.UTF_8)))
    }

    @Test
    fun srtWriterShiftsEveryTimeByTheOffset() {
        val cues = listOf(Cue(1000, 2500, "Hi\nthere"), Cue(3_600_000, 3_601_000, "x"))
        // The offset is added to both ends of every cue: 1000+1500 gives 00:00:02,500 and
        // 3600000+1500 gives 01:00:01,500. Cues are numbered from 1, and each ends with a blank
        // line.
        assertEquals("1\n00:00:02,500 --> 00:00:04,000\nHi\nthere\n\n2\n01:00:01,500 --> 01:00:02,500\nx\n\n", srtText(1500, cues))
        // A time the offset would push below zero is expected to become zero: 1000−2000 gives
        // 00:00:00,000, while 2500−2000 gives 500.
        assertEquals("1\n00:00:00,000 --> 00:00:00,500\nHi\nthere\n\n", srtText(-2000, cues.take(1)))
    }

    @Test
    fun onlineSearchIsForSubscribersAndFailuresAreClassified() = runBlocking {
        Backend.start()
        Backend.reset()
        var loaded: String? = null
        // SupervisorJob keeps one failed child from cancelling the scope's other jobs. The
        // callback records the label plus the third line of the downloaded file, which is its cue
        // text.
        val vm = SubtitleSearchViewModel(app, CloseableScope(SupervisorJob() + Dispatchers.IO)) { uri, label ->
            loaded = "$label " + File(uri.path!!).readLines()[2]
            SubtitleImportResult(1, true)
        }
        AuthManager.session.value = null
        vm.search()
        // search checks the session first and then premium, setting a status with no results.
        assertEquals(SearchStatus.SignedOut, vm.status)
        val token = Backend.addUser("Sara", "sara@mail.example")
        AuthManager.session.value = Session(token, "u1", "Sara", "sara@mail.example", false)
        vm.search()
        assertEquals(SearchStatus.NotPremium, vm.status)
        Backend.makePremium("sara@mail.example")
        Backend.putFile("/subtitles/Some.Film.2019.fa.srt", "1\n00:00:01,000 --> 00:00:02,000\nسلام\n".toByteArray())
        AuthManager.session.value = Session(token, "u1", "Sara", "sara@mail.example", true)
        // Loading media starts a search built from it; join waits for that job.
        vm.load(MediaInfo(Uri.EMPTY, "Some.Film.2019.1080p.mkv", "Some Film", null, "k1", Uri.EMPTY))
        vm.searchJob!!.join()
        // The query joins the title with the year found in the file name, leaving out the
        // resolution.
        assertEquals("Some Film 2019", vm.queryFlow.value)
        assertEquals(listOf("Some.Film.2019.fa.srt" to "fa"), vm.resultsFlow.value.map { it.fileName to it.language })
        assertEquals(null, vm.status)
        vm.download(vm.resultsFlow.value[0]) {}
        // Polls until the download finishes and clears the downloading id.
        while (vm.downloadingIdFlow.value != null) Thread.sleep(20)
        assertEquals("Some.Film.2019.fa.srt سلام", loaded)
        // Downloaded files are kept under the media key k1 in the app's files folder.
        assertTrue(File(app.filesDir, "downloaded-subtitles/k1/Some.Film.2019.fa.srt").exists())
        assertEquals(
            listOf(SearchStatus.SignedOut, SearchStatus.Quota, SearchStatus.Offline, SearchStatus.Off, SearchStatus.Off, SearchStatus.Failed, SearchStatus.Failed),
            listOf(SignedOutException(), QuotaException(), IOException(), HttpException(503), HttpException(404), HttpException(500), IllegalStateException()).map(vm::classifyError),
        )
    }
}
