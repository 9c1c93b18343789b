/*
 * Robolectric tests for live captions. They cover the audio tap that mixes player audio and passes
 * it on, the controller's word lists and session ids, the network engine's pump and error
 * handling, engine order, the caption lines and two runs through a launched PlayerActivity.
 * controller is built lazily after the @Before step gives the app a library folder. fakeEngine
 * records flushes, and heard holds every write.
 */
package app.captions

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import backend.Backend
import com.velnovia.player.player.PlayerActivity
import java.io.FileInputStream
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import app.dictionary.Dictionary
import app.playback.SubtitleColor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import testing.Host

@RunWith(RobolectricTestRunner::class)
class CaptionsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val heard = ArrayList<Pair<FloatArray, Int>>()
    private val tap = AudioConverter()
    /**
     * Lazy, so it is built after device() has set the library folder; its two lambdas return a
     * fixed 0L and true.
     */
    private val controller by lazy { CaptionController(app, tap, { 0L }, { true }) }
    private val fakeEngine = object : LiveCaptionEngine {
        var flushed = false
        override fun start() {}
        override fun stop() {}
        override fun flush() { flushed = true }
        override fun write(samples: FloatArray, sampleRate: Int) { heard.add(samples to sampleRate) }
    }

    /**
     * Runs before each test, so the engine-order tests have a real folder to put the native
     * library file in.
     */
    @Before
    fun device() {
        // Android gives every app a native library folder; Robolectric leaves it unset.
        app.applicationInfo.nativeLibraryDir = File(app.cacheDir, "lib").apply { mkdirs() }.path
    }

    /**
     * configure takes the format, and flush makes it active, since media3 processors apply a new
     * format only on flush.
     */
    private fun feed(format: AudioFormat, bytes: ByteBuffer): ByteBuffer {
        tap.configure(format)
        tap.flush()
        tap.queueInput(bytes)
        return tap.getOutput()
    }

    @Test
    fun tapMixesToMonoAtTheSourceRateAndPassesAudioOn() {
        tap.listener = controller
        controller.engine = fakeEngine
        val stereo = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder())
            .putShort(16384).putShort(-8192).putShort(0).putShort(8192).flip() as ByteBuffer
        // There are two 16-bit stereo frames, (16384, -8192) and (0, 8192). Each averages to 4096,
        // and 4096 / 32768 = 0.125, at the unchanged 48000 Hz.
        val out = feed(AudioFormat(48000, 2, 2), stereo)
        assertArrayEquals(floatArrayOf(0.125f, 0.125f), heard.last().first, 1e-6f)
        assertEquals(48000, heard.last().second)
        // All 8 bytes come out with the first sample still 16384, so playback audio passes through
        // untouched.
        assertEquals(8, out.remaining())
        assertEquals(16384.toShort(), out.order(ByteOrder.nativeOrder()).getShort(0))

        val surround = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder())
        floatArrayOf(0.2f, 0.4f, 1f, 0f, 0f, 0f).forEach { surround.putFloat(it) }
        feed(AudioFormat(44100, 6, 4), surround.flip() as ByteBuffer)
        // One six-channel float frame mixes to 0.79, not the plain mean of about 0.27, so the
        // channels are weighted.
        assertArrayEquals(floatArrayOf(0.79f), heard.last().first, 1e-6f)
    }

    @Test
    fun seekClearsTheWords() {
        tap.listener = controller
        controller.engine = fakeEngine
        controller.sessionId = 3
        // Only the two updaters for session 3 count; true marks final text, split into words, and
        // false a partial.
        CaptionTextUpdater(3, controller).invoke("we were", true)
        CaptionTextUpdater(3, controller).invoke("talking", false)
        CaptionTextUpdater(2, controller).invoke("stale", true)
        assertEquals(listOf("we", "were"), controller.finalWords.value)
        // Flushing the tap, as a seek does, flushes the engine and clears both lists once the main
        // thread runs; 3 is two final words plus one partial.
        tap.flush()
        Host.idleMain()
        assertTrue(fakeEngine.flushed)
        assertTrue(controller.finalWords.value.isEmpty() && controller.partialWords.value.isEmpty())
        assertEquals(3, controller.clearedWordCount.intValue)
    }

    @Test
    fun pumpLowPassesAndResamplesTo16kHz() {
        // The engine is fed by hand: the pipe's write end stands in for the recognizer's audio
        // input, and running must be true for the pump to loop.
        val engine = GoogleCaptionEngine(app, false, CaptionTextUpdater(0, controller), EngineReadyCallback(0, controller, CaptionEngineKind.GoogleNetwork), GoogleFailureHandler(0, controller, CaptionEngineKind.GoogleNetwork))
        val pipe = ParcelFileDescriptor.createPipe()
        engine.audioOutput = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        engine.running = true
        // 100 ms of a 1 kHz tone at 48 kHz.
        engine.audioQueue.add(AudioFrame(FloatArray(4800) { Math.sin(2 * Math.PI * 1000 * it / 48000).toFloat() * 0.5f }, 48000))
        // The test waits for the first write, then clears running to end the loop; the write end
        // is closed so reading reaches end of file.
        val pump = Thread { GoogleAudioPump(0, engine).invoke() }.apply { start() }
        while (engine.lastWriteTime == 0L) Thread.sleep(5)
        engine.running = false
        pump.join()
        engine.audioOutput!!.close()
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(pipe[0]).readBytes()
        // 4800 samples at 48 kHz make 100 ms, which at 16 kHz is 1600 two-byte samples.
        assertEquals(1600 * 2, bytes.size)
        val pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val samples = ShortArray(pcm.remaining()).also { pcm.get(it) }
        // 1 kHz at 16 kHz: two sign changes a millisecond.
        val crossings = (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) }
        // 100 ms at 1 kHz is 100 cycles, so about 200 sign changes.
        assertTrue("crossings $crossings", crossings in 195..201)
    }

    /**
     * Registers a recognition service with Robolectric's package manager, so a speech recognizer
     * counts as available.
     */
    private fun offerRecognizer() {
        val service = ComponentName("com.google.android.tts", "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Bumping sessionId makes callbacks from earlier sessions stale; with on-device recognition
     * off, the network engine is the one that starts.
     */
    private fun startSession(): Int {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        controller.running = true
        controller.sessionId++
        controller.startRecognizer(controller.sessionId)
        Host.idleMain()
        return controller.sessionId
    }

    @Test
    fun recognizerErrorsRetryRestartOrGiveUp() {
        Host.idle(1.5) // errors within 1.5 s of a cancel (at time 0) are ignored
        offerRecognizer()
        startSession()
        val engine = controller.engine as GoogleCaptionEngine
        assertEquals(CaptionEngineKind.GoogleNetwork, controller.engineKind.value)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        assertEquals(CaptionState.Listening, controller.state)
        recognizer.triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello the")) })
        // The final text's outer spaces are trimmed, leaving two words.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" hello there ")) })
        assertEquals(listOf("hello", "there"), controller.finalWords.value)
        // No match: restart at once.
        var intent = recognizer.lastRecognizerIntent
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        Host.idleMain()
        assertNotSame(intent, recognizer.lastRecognizerIntent)
        // Other errors retry after n·600 ms; the fifth in a row gives up.
        intent = recognizer.lastRecognizerIntent
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        // The first retry waits 600 ms: at 500 ms the intent is unchanged, and at 700 ms a new one
        // has gone out.
        Host.idle(0.5)
        assertEquals(intent, recognizer.lastRecognizerIntent)
        Host.idle(0.2)
        assertNotSame(intent, recognizer.lastRecognizerIntent)
        // The first error counts toward the five in a row although it was retried.
        repeat(4) { recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK) }
        assertTrue(!engine.running && controller.networkUnavailable)
        assertEquals(CaptionState.Failed, controller.state)
    }

    @Test
    fun enginesFallBackInOrder() {
        val lib = File(app.applicationInfo.nativeLibraryDir)
        // No engine at all.
        startSession()
        assertEquals(CaptionState.Failed, controller.state)
        // The native library without its model: the model is needed.
        File(lib, "libsherpa-onnx-jni.so").writeText("")
        startSession()
        assertEquals(CaptionState.NeedsModel, controller.state)
        // Android's recognizer comes before asking for the model.
        offerRecognizer()
        startSession()
        assertEquals(CaptionEngineKind.GoogleNetwork, controller.engineKind.value)
        // With the model marked ready the local engine is first; its files don't load, so it falls back.
        ModelDownloader.download(app, "https://storage.example/models")
        assertTrue(ModelDownloader.isInstalled(app))
        val session = startSession()
        // The local failure arrives off the main thread, so the test polls; the fallback stays in
        // the same session.
        waitFor { controller.localModelMissing }
        assertEquals(CaptionEngineKind.GoogleNetwork, controller.engineKind.value)
        assertEquals(session, controller.sessionId)
    }

    @Test
    fun captionShowsTheLastTwoLinesOfWords() {
        val screen = Host.launch(ComponentActivity::class.java)
        // Thirty final words and a partial in a 300 dp wide box: only two rows show, with the
        // partial last and the oldest words dropped.
        controller.finalWords.value = (1..30).map { "word$it" }
        controller.partialWords.value = listOf("heard")
        screen.setContent {
            LiveCaptionLines(controller, 20, FontFamily.Default, emptySet(), false, Dictionary(), { _, _, _, _ -> },
                Modifier.width(300.dp), true, SubtitleColor.White)
        }
        val words = Host.texts(screen).filter { it.text.startsWith("word") || it.text == "heard" }
        assertEquals(2, words.map { it.bounds.top }.distinct().size)
        assertEquals("heard", words.last().text)
        assertTrue(words.size in 3..12 && words.none { it.text == "word1" })
    }

    private fun waitFor(check: () -> Boolean) {
        // Waits up to 10 s of real time, idling 50 ms a round, and returns quietly on timeout, so
        // the next assertion reports the failure.
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(10); Host.idle(0.05) }
    }

    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /** [seconds] of a 1 kHz tone, mono 16-bit at 16 kHz. */
    private fun toneWav(seconds: Int): File {
        val n = seconds * 16000
        // The header is 44 bytes: the RIFF size (36 plus data), a 16-byte PCM fmt chunk with one
        // channel at 16000 Hz, 32000 bytes a second, 2-byte frames and 16 bits, then the data
        // size.
        val wav = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n * 2)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2)
            .putShort(16).put("data".toByteArray()).putInt(n * 2)
        // sin(π·i/8) repeats every 16 samples, and 16000 / 16 = 1000 Hz, at amplitude 8000.
        repeat(n) { wav.putShort((Math.sin(Math.PI * it / 8) * 8000).toInt().toShort()) }
        return File(app.filesDir, "tone.wav").apply { writeBytes(wav.array()) }
    }

    @Test
    fun captionsStartByThemselvesHearTheFilmAndClearOnSeek() {
        Backend.start()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        offerRecognizer()
        // commit writes the pref at once, before the activity starts and reads it.
        app.getSharedPreferences("player_prefs", 0).edit().putBoolean("liveCaptions", true).commit()
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(toneWav(20)), "video/x-wav")) as PlayerActivity
        // The film opens off the main thread; the English pack check times out, then Android's on-device recognizer starts.
        waitFor { player.viewModel.liveCaptioner.engine != null && player.viewModel.player.isPlaying }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // The message adds state, engine kind and on-screen texts in case the listening label is
        // missing.
        assertTrue("" + player.viewModel.liveCaptioner.state + player.viewModel.liveCaptioner.engineKind.value + Host.texts(player).map { it.text }, Host.findText(player, "زیرنویس زنده گوش می\u200cدهد"))
        // The film's audio reaches the recognizer's pipe as 16 kHz PCM.
        val pipe = recognizer.lastRecognizerIntent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
        Host.idle(0.5)
        Thread.sleep(300)
        val pcm = ByteBuffer.wrap(FileInputStream(pipe.fileDescriptor).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A sample above 1000 shows that the tone, not silence, reached the pipe.
        assertTrue((0 until pcm.limit()).any { Math.abs(pcm.get(it).toInt()) > 1000 })
        recognizer.triggerOnPartialResults(results("we were talking"))
        assertTrue(Host.findText(player, "talking"))
        player.viewModel.seekBy(5000)
        Host.idle(0.1)
        assertFalse(Host.findText(player, "talking"))
    }

    @Test
    fun captionModelIsAskedForAndDownloaded() {
        Backend.start()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        // With on-device recognition off and no recognizer offered, only the local engine is left,
        // and it has no model yet.
        File(app.applicationInfo.nativeLibraryDir, "libsherpa-onnx-jni.so").writeText("")
        val player = Host.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(toneWav(5)), "video/x-wav")) as PlayerActivity
        player.viewModel.enableLiveCaptions()
        assertEquals(CaptionState.NeedsModel, player.viewModel.liveCaptioner.state)
        // The chip opens the settings sheet, whose button downloads the model; the waiting captions then restart.
        Host.tapText(player, "زیرنویس زنده · دانلود مدل شنیدن")
        Host.tapText(player, "دانلود مدل")
        waitFor { player.viewModel.liveCaptioner.state != CaptionState.NeedsModel }
        assertEquals(DownloadState.Installed, player.viewModel.liveCaptionState.value.state)
        // The empty model list installs nothing that loads, so the local engine gives up.
        waitFor { Host.findText(player, "باز نشد") }
        assertTrue(Host.findText(player, "زیرنویس زنده روی این گوشی باز نشد"))
    }
}
