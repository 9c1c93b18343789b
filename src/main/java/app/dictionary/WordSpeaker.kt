/*
 * Speaks words through Android TextToSpeech. The engine starts in the constructor with a
 * TtsInitListener bound to this object. Requests made before it is ready are stored, and later
 * requests set the accent and rate before speaking.
 */
package app.dictionary

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * The word's pronunciation through Android's TextToSpeech: [ready] is set once the engine is ready,
 * and [pendingRequest] keeps a request made before that.
 */
class WordSpeaker {
	val kind: Int
	val tts: TextToSpeech
	var pendingRequest: Pair<String, Boolean>? = null
	var ready: Boolean = false

	constructor(context: Context) {
		this.kind = 0
		// The application context is used, so the engine does not hold the caller's context.
		this.tts = TextToSpeech(context.applicationContext, TtsInitListener(this))
	}

	fun speak(text: String, isUkEnglish: Boolean) {
		val utteranceId = "viwa-anywhere"
		// not ready yet: keep the request until the engine is initialised
		if (!ready) {
			// Only the latest pending request is kept; a second call before initialisation
			// overwrites the first.
			pendingRequest = Pair(text, isUkEnglish)
			return
		}
		// Language and rate are set on every call, because one engine serves requests with
		// different accents.
		tts.setLanguage(if (isUkEnglish) Locale.UK else Locale.US)
		tts.setSpeechRate(0.9f)
		// QUEUE_FLUSH: a new request interrupts speech already playing.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
	}

	/** Frees the speech engine once the sheet's owner is cleared. */
	fun shutdown() = tts.shutdown()
}
