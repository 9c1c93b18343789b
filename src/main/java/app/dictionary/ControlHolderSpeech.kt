package app.dictionary

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * The word's pronunciation through Android's TextToSpeech: [flag] is set once the engine is ready,
 * and [secondary] keeps a request made before that.
 */
class ControlHolder {
	val kind: Int
	var primary: Any? = null
	var secondary: Any? = null
	var flag: Boolean = false

	constructor(context: Context) {
		this.kind = 0
		// The application context is used, so the engine does not hold the caller's context.
		this.primary = TextToSpeech(context.applicationContext, TtsInitListener(this))
	}

	fun speak(text: String, isUkEnglish: Boolean) {
		val tts = primary as TextToSpeech
		val utteranceId = "viwa-anywhere"
		// not ready yet: keep the request until the engine is initialised
		if (!flag) {
			// Only the latest pending request is kept; a second call before initialisation
			// overwrites the first.
			secondary = Pair(text, isUkEnglish)
			return
		}
		tts.setLanguage(if (isUkEnglish) Locale.UK else Locale.US)
		tts.setSpeechRate(0.9f)
		// QUEUE_FLUSH: a new request interrupts speech already playing.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
	}

	/** Frees the speech engine once the sheet's owner is cleared. */
	fun shutdown() = (primary as TextToSpeech).shutdown()
}
