package app.subtitles

import account.login.Session
import android.content.Context
import android.util.Base64
import app.dictionary.ApiException
import app.dictionary.FoundSubtitle
import app.dictionary.HttpException
import app.dictionary.NamedBytes
import app.dictionary.NetworkException
import app.dictionary.QuotaException
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The app's API calls for the signed-in [secondary] session ([primary] is the app context, [tertiary] the API config). */
class SubtitleApiClient(val primary: Context, val secondary: Session?, val tertiary: Any?) {

    /** One JSON call; 401 is [ApiException], 429 [QuotaException], another error status [HttpException], no answer [NetworkException]. */
    fun httpRequest(base: String, path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            when {
                code == 401 -> throw ApiException()
                code == 429 -> throw QuotaException()
                code >= 300 -> throw HttpException(code)
            }
            return conn.inputStream.bufferedReader().use { it.readText() }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        } catch (e: IOException) {
            throw NetworkException(e)
        } finally {
            conn.disconnect()
        }
    }

    /** Subtitles matching [query] (and the film's [hash] when known), in the order the server ranks them. */
    suspend fun searchSubtitles(query: String?, language: String?, episode: String?, hash: String?, page: Int?): List<FoundSubtitle> {
        val token = (secondary ?: throw ApiException()).token
        val params = listOf("query" to query, "languages" to language, "episode" to episode, "moviehash" to hash, "page" to page?.toString())
            .filter { it.second != null }.joinToString("&") { "${it.first}=" + URLEncoder.encode(it.second, "UTF-8") }
        val data = httpRequest(BASE, "/api/v1/subtitles/search?$params", "GET", null, token).optJSONArray("data") ?: JSONArray()
        return List(data.length()) { i ->
            val o = data.getJSONObject(i)
            FoundSubtitle(o.getLong("file_id"), o.getString("file_name"), o.optString("language"), o.optString("release"),
                o.optInt("download_count"), o.optBoolean("hearing_impaired"), o.optBoolean("moviehash_match"))
        }
    }

    /** The file of one search result: its name and bytes. */
    suspend fun downloadSubtitle(fileId: Long): NamedBytes {
        val token = (secondary ?: throw ApiException()).token
        val json = httpRequest(BASE, "/api/v1/subtitles/download", "POST", JSONObject().put("file_id", fileId), token)
        return NamedBytes(json.getString("file_name"), Base64.decode(json.getString("content"), Base64.DEFAULT))
    }

    companion object {
        const val BASE = "https://api-one.example"
    }
}
