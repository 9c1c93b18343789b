package app.subtitles

import account.login.Session
import android.content.Context
import app.dictionary.ApiException
import app.dictionary.BoxCard
import app.dictionary.CardDraft
import app.dictionary.ChipStatus
import app.dictionary.ChipUi
import app.dictionary.ExplainAnswer
import app.dictionary.HttpException
import app.dictionary.NetworkException
import app.dictionary.PartOfSpeech
import app.dictionary.QuotaException
import app.dictionary.Ready
import app.dictionary.SentencePhrase
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The app's API calls for a signed-in [secondary] session. */
class SubtitleApiClient(val primary: Context, val secondary: Session?) {

    /** One JSON call; a lost connection is a [NetworkException], 401 an [ApiException], 429 a [QuotaException]. */
    fun httpRequest(endpoint: String, path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        try {
            val conn = URL(endpoint + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Accept", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = conn.responseCode
                val text = (if (status < 300) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                when {
                    status == 401 -> throw ApiException()
                    status == 429 -> throw QuotaException()
                    status >= 300 -> throw HttpException(status)
                }
                return if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw NetworkException(e)
        }
    }

    private suspend fun call(method: String, path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val token = secondary?.token ?: throw ApiException()
        httpRequest("https://api-one.example", path, method, body, token)
    }

    /** Adds a card to the user's box; [requestId] makes a repeated request add it once. Returns the card id. */
    suspend fun createFlashcard(draft: CardDraft, requestId: String): String {
        val body = JSONObject().put("word", draft.word).put("type", draft.type).put("translation", draft.translation)
            .put("pos", draft.pos).put("phonetic", draft.phonetic).put("contextSentence", draft.contextSentence)
            .put("aiContextualMeaning", draft.aiContextualMeaning).put("requestId", requestId)
        return call("POST", "/api/v1/me/flashcards", body).getJSONObject("data").getString("id")
    }

    suspend fun deleteFlashcard(cardId: String) {
        call("DELETE", "/api/v1/me/flashcards/$cardId", null)
    }

    suspend fun fetchFlashcards(offset: Int, limit: Int): List<BoxCard> {
        val items = call("GET", "/api/v1/me/flashcards?offset=$offset&limit=$limit", null).optJSONArray("data") ?: JSONArray()
        return (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            BoxCard(o.getString("id"), o.getString("word"), o.optString("box"), o.optString("nextReview").ifEmpty { null })
        }
    }

    /** The AI's explanation of a word or phrase as used in [context]. */
    suspend fun explainPhrase(text: String, context: String?): ExplainAnswer {
        val data = call("POST", "/api/v1/ai/explain", JSONObject().put("text", text).put("context", context)).getJSONObject("data")
        val others = data.optJSONArray("otherMeanings") ?: JSONArray()
        return ExplainAnswer(
            data.optString("translation"),
            kindOf(data.optString("kind")),
            data.optString("meaning"),
            (0 until others.length()).map { others.getString(it) },
            data.optString("example").ifEmpty { null },
        )
    }

    /** A sentence's translation and its notable phrases, each not yet saved. */
    suspend fun splitSentence(text: String): Ready {
        val data = call("POST", "/api/v1/ai/split-sentence", JSONObject().put("text", text)).getJSONObject("data")
        val phrases = data.optJSONArray("phrases") ?: JSONArray()
        val chips = (0 until phrases.length()).map { i ->
            val p = phrases.getJSONObject(i)
            ChipUi(SentencePhrase(p.getString("text"), kindOf(p.optString("kind")) ?: PartOfSpeech.Other, p.optString("meaningFa")), ChipStatus.Idle, false)
        }
        return Ready(data.optString("translation"), chips, false)
    }

    private fun kindOf(name: String): PartOfSpeech? = PartOfSpeech.entries.firstOrNull { it.name.equals(name.replace("_", ""), ignoreCase = true) }
}
