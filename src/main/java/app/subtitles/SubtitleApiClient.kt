/*
 * Sends JSON over HttpURLConnection to the app's backend for subtitle search and download, the
 * user's flashcard box, and AI help with words and sentences. Every endpoint goes through
 * httpRequest, which turns status codes and I/O failures into the dictionary package's exceptions.
 * The private call helper adds the session token and runs the blocking request on the IO
 * dispatcher. A missing session fails as SignedOutException before any request is sent. Answers
 * are read from a top-level data field, and optional fields default to empty text, zero or false.
 */
package app.subtitles

import account.login.Session
import android.content.Context
import android.util.Base64
import app.dictionary.BoxCard
import app.dictionary.CardDraft
import app.dictionary.ChipStatus
import app.dictionary.ChipUi
import app.dictionary.ExplainAnswer
import app.dictionary.FoundSubtitle
import app.dictionary.HttpException
import app.dictionary.NamedBytes
import app.dictionary.NetworkException
import app.dictionary.PhraseType
import app.dictionary.QuotaException
import app.dictionary.Ready
import app.dictionary.SentencePhrase
import app.dictionary.SignedOutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The app's API calls for the signed-in [session] ([context] is the app context, [config] the API config). */
class SubtitleApiClient(val context: Context, val session: Session?, val config: Any?) {

    /** One JSON call; 401 is [SignedOutException], 429 [QuotaException], another error status [HttpException], no answer [NetworkException]. */
    fun httpRequest(base: String, path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Both timeouts are in milliseconds: 10 s to connect and 15 s for each read. An
            // expired timeout surfaces as an IOException, and so as NetworkException.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The body is sent as UTF-8, Kotlin's default for toByteArray, and the stream is
                // closed before the status is read.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line, so headers and
            // body must all be set before this line.
            val code = conn.responseCode
            when {
                code == 401 -> throw SignedOutException()
                code == 429 -> throw QuotaException()
                // Any other status from 300 up becomes an HttpException carrying the code. 401 and
                // 429 are checked first so they keep their own exception types.
                code >= 300 -> throw HttpException(code)
            }
            // A blank body becomes an empty JSONObject, so DELETE and other calls that return no
            // content still complete normally. A body that is not a JSON object throws
            // JSONException, which this catch does not handle.
            return conn.inputStream.bufferedReader().use { it.readText() }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        } catch (e: IOException) {
            // Connection, timeout and read failures all become NetworkException, with the
            // IOException passed as its argument.
            throw NetworkException(e)
        } finally {
            // disconnect runs on every path, after a return or a throw.
            conn.disconnect()
        }
    }

    /** Subtitles matching [query] (and the film's [hash] when known), in the order the server ranks them. */
    suspend fun searchSubtitles(query: String?, language: String?, episode: String?, hash: String?, page: Int?): List<FoundSubtitle> {
        val token = (session ?: throw SignedOutException()).token
        // Null parameters are dropped and each value is URL-encoded. For example, query "night
        // train" with page 2 and everything else null gives query=night+train&page=2.
        val params = listOf("query" to query, "languages" to language, "episode" to episode, "moviehash" to hash, "page" to page?.toString())
            .filter { it.second != null }.joinToString("&") { "${it.first}=" + URLEncoder.encode(it.second, "UTF-8") }
        val data = httpRequest(BASE, "/api/v1/subtitles/search?$params", "GET", null, token).optJSONArray("data") ?: JSONArray()
        return List(data.length()) { i ->
            val o = data.getJSONObject(i)
            // file_id and file_name are required and throw JSONException when absent. The other
            // fields fall back to empty text, 0 or false.
            FoundSubtitle(o.getLong("file_id"), o.getString("file_name"), o.optString("language"), o.optString("release"),
                o.optInt("download_count"), o.optBoolean("hearing_impaired"), o.optBoolean("moviehash_match"))
        }
    }

    /** The file of one search result: its name and bytes. */
    suspend fun downloadSubtitle(fileId: Long): NamedBytes {
        val token = (session ?: throw SignedOutException()).token
        val json = httpRequest(BASE, "/api/v1/subtitles/download", "POST", JSONObject().put("file_id", fileId), token)
        // The content arrives as Base64 text inside the JSON and is decoded to raw bytes here.
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException.
        return NamedBytes(json.getString("file_name"), Base64.decode(json.getString("content"), Base64.DEFAULT))
    }

    /**
     * The shared path for the flashcard and AI calls: it checks the session and sends the blocking
     * request, both on the IO dispatcher.
     */
    private suspend fun call(method: String, path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val token = session?.token ?: throw SignedOutException()
        httpRequest(BASE, path, method, body, token)
    }

    /** Adds a card to the user's box; [requestId] makes a repeated request add it once. Returns the card id. */
    suspend fun createFlashcard(draft: CardDraft, requestId: String): String {
        // JSONObject.put removes a key when its value is null, so null draft fields are left out
        // of the request.
        val body = JSONObject().put("word", draft.word).put("type", draft.type).put("translation", draft.translation)
            .put("pos", draft.pos).put("phonetic", draft.phonetic).put("contextSentence", draft.contextSentence)
            .put("aiContextualMeaning", draft.aiContextualMeaning).put("requestId", requestId)
        // The new card id is read from data.id; an answer without it throws JSONException.
        return call("POST", "/api/v1/me/flashcards", body).getJSONObject("data").getString("id")
    }

    suspend fun deleteFlashcard(cardId: String) {
        call("DELETE", "/api/v1/me/flashcards/$cardId", null)
    }

    suspend fun fetchFlashcards(offset: Int, limit: Int): List<BoxCard> {
        val items = call("GET", "/api/v1/me/flashcards?offset=$offset&limit=$limit", null).optJSONArray("data") ?: JSONArray()
        return (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            // nextReview becomes null when it is empty or absent, while box stays an empty string
            // when absent.
            BoxCard(o.getString("id"), o.getString("word"), o.optString("box"), o.optString("nextReview").ifEmpty { null })
        }
    }

    /** The AI's explanation of a word or phrase as used in [context]. */
    suspend fun explainPhrase(text: String, context: String?): ExplainAnswer {
        val data = call("POST", "/api/v1/ai/explain", JSONObject().put("text", text).put("context", context)).getJSONObject("data")
        val others = data.optJSONArray("otherMeanings") ?: JSONArray()
        // kindOf may return null here, and an empty example becomes null.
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
            // A missing or unknown kind falls back to PhraseType.Other, and every chip starts idle
            // with its flag false.
            ChipUi(SentencePhrase(p.getString("text"), kindOf(p.optString("kind")) ?: PhraseType.Other, p.optString("meaningFa")), ChipStatus.Idle, false)
        }
        return Ready(data.optString("translation"), chips, false)
    }

    /**
     * Underscores are stripped from the input only, and case is ignored. For example, "SOME_KIND"
     * matches an entry named SomeKind. With no match the result is null.
     */
    private fun kindOf(name: String): PhraseType? = PhraseType.entries.firstOrNull { it.name.equals(name.replace("_", ""), ignoreCase = true) }
    companion object {
        const val BASE = "https://api-one.example"
    }
}
