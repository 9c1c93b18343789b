/*
 * Keeps a single signed-in session as a StateFlow, mirrors it into the encrypted prefs, and makes
 * every JSON call to the account server through sendRequest. Each sign-in path (cookie, link code,
 * email, sign-up) ends in signedIn. That stores the session with premium false and launches
 * refreshPremium, which in turn calls refresh to pull the box words. A 401 anywhere becomes
 * SessionExpiredException, and refreshPremium turns that into a local sign-out. The player-link
 * flow needs buildPlayerLinkUri to run before signInWithCode, because the exchange is only
 * accepted against the state and verifier that call stored.
 */
package account.login

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import common.SessionExpiredException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import store.Caches
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64

/** The account: the session, its stored copy and the calls to the account server. */
object AuthManager {

    /**
     * Every path given to sendRequest is appended to this base, so paths start with a slash.
     */
    private const val API = "https://api-one.example"

    /**
     * Must be set before syncBoxWords runs; as a lateinit it throws if read earlier.
     */
    lateinit var app: Context

    /** The encrypted prefs that keep the session; null when they could not be opened. */
    var prefs: SharedPreferences? = null

    /**
     * Null while signed out. Write it through setSession so the prefs copy follows; refreshPremium
     * reads it to compare against the live session.
     */
    val session = MutableStateFlow<Session?>(null)

    /** The words in the account's Leitner box. */
    val boxWords = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Used for fire-and-forget work (box sync, premium refresh, sign-out). SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The state and PKCE verifier of the main-app link in progress, kept until its answer comes. */
    private var linkState: String? = null
    /**
     * signInWithCode clears both fields when it consumes them, so each built link can be exchanged
     * at most once. Calling buildPlayerLinkUri again overwrites them and voids the earlier link.
     */
    private var linkVerifier: String? = null

    /**
     * One JSON call to the account server. A 401 throws [SessionExpiredException], any other
     * status from 300 on an IOException with the server's message.
     */
    fun sendRequest(method: String, path: String, body: JSONObject?, token: String? = null, cookie: String? = null): JSONObject {
        val conn = URL(API + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // A connect or read timeout (10 s, 15 s) surfaces as an IOException thrown out of this
            // call.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (cookie != null) conn.setRequestProperty("Cookie", "better-auth.session_token=$cookie")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The body is written as UTF-8 bytes, Kotlin's default for toByteArray.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            // The error stream may be null, and then text ends up empty rather than throwing.
            val stream = if (status < 300) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The 401 check comes before the generic one, so callers can tell an ended session
            // apart from other failures.
            if (status == 401) throw SessionExpiredException(text)
            if (status >= 300) throw IOException("HTTP $status: $text")
            // A blank 2xx answer gives an empty object. Callers' opt lookups then see missing
            // keys, while their get lookups throw JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect()
        }
    }

    /** An ISO date or date-time in ms since the epoch; 0 when it can't be read. */
    fun parseDate(text: String): Long =
        runCatching { Instant.parse(text).toEpochMilli() }.recoverCatching {
            // A full timestamp with zone parses as an Instant. A plain date fails that and is read
            // as midnight UTC of that day. Anything else, an empty string included, gives 0, which
            // refreshPremium treats as already ended.
            LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }.getOrDefault(0L)

    /** Sets the session and keeps it in the prefs; null signs out locally. */
    fun setSession(value: Session?) {
        session.value = value
        // With null prefs the session changes only in memory and nothing is written to disk.
        prefs?.edit()?.apply {
            if (value == null) {
                // clear removes every key in these prefs, not only the session keys written below.
                clear()
            } else {
                putString("token", value.token)
                putString("userId", value.userId)
                putString("name", value.name)
                putString("email", value.email)
                putBoolean("isPremium", value.isPremium)
            }
        }?.apply()
    }

    /** Reloads what the account holds on the server, now the box words. */
    fun refresh() {
        // Failures here, an expired session included, are only logged; this path never signs out.
        scope.launch { runCatching { syncBoxWords() }.onFailure { Log.w("AcmeAccount", "box sync failed", it) } }
    }

    /** Reads the words of the account's box and keeps them for the next start. */
    fun syncBoxWords() {
        // When signed out it returns without a request and leaves the cached words and the flow as
        // they are.
        val token = session.value?.token ?: return
        val items = sendRequest("GET", "/api/v1/me/flashcards", null, token).optJSONArray("data") ?: JSONArray()
        // Entries that are not objects, or whose word is missing or blank, are dropped, and
        // duplicate words collapse in the set.
        val words = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.optString("word")?.takeIf(String::isNotBlank) }.toSet()
        // The on-disk cache is replaced before the flow changes, and both get the same set.
        Caches.recent.of(app).replace(words)
        boxWords.value = words
    }

    /** The session of a better-auth session cookie (the Google and web login answers). */
    suspend fun signInWithCookie(cookie: String): Result<Session> = withContext(Dispatchers.IO) {
        runCatching {
            // The answer must hold a session object with a token, plus a user object; otherwise
            // getJSONObject or getString throws and the Result fails.
            val body = sendRequest("GET", "/api/auth/get-session", null, cookie = cookie)
            signedIn(body.getJSONObject("session").getString("token"), body.getJSONObject("user"))
        }
    }

    /** Exchanges the main app's one-time code, with the verifier kept for its state, for a session. */
    suspend fun signInWithCode(code: String, state: String?): Result<Session> = withContext(Dispatchers.IO) {
        runCatching {
            val verifier = linkVerifier
            // Only the answer to the link this phone started is taken.
            if (verifier == null || state != linkState) throw LoginFlowException("state mismatch")
            // Cleared before the network call, so even a failed exchange uses up the link and a
            // new one must be built.
            linkState = null
            linkVerifier = null
            // The verifier goes in plain form; the link carried only its SHA-256 challenge from
            // buildPlayerLinkUri.
            val body = sendRequest("POST", "/api/v1/auth/player-link/exchange", JSONObject().put("code", code).put("verifier", verifier))
            signedIn(body.getString("token"), body.getJSONObject("user"))
        }
    }

    /**
     * Any thrown error is kept in the failed Result, where toUserMessage can read its message.
     */
    suspend fun signInWithEmail(email: String, password: String): Result<Session> = withContext(Dispatchers.IO) {
        runCatching {
            val body = sendRequest("POST", "/api/auth/sign-in/email", JSONObject().put("email", email).put("password", password))
            signedIn(body.getString("token"), body.getJSONObject("user"))
        }
    }

    /**
     * The new account is signed in at once from the answer's token and user, the same way email
     * sign-in does it.
     */
    suspend fun signUpWithEmail(name: String, email: String, password: String): Result<Session> = withContext(Dispatchers.IO) {
        runCatching {
            val body = sendRequest("POST", "/api/auth/sign-up/email",
                JSONObject().put("name", name).put("email", email).put("password", password))
            signedIn(body.getString("token"), body.getJSONObject("user"))
        }
    }

    /** The Google login page, which answers with viwaplayer://auth/google?cookie=…. */
    suspend fun createLoginUrl(): String = withContext(Dispatchers.IO) {
        // This function has no runCatching, so request errors and the missing-url throw below
        // reach the caller directly.
        val body = sendRequest("POST", "/api/auth/sign-in/social",
            JSONObject().put("provider", "google").put("callbackURL", "viwaplayer://auth/google"))
        body.optString("url").ifEmpty { throw LoginFlowException("no login url") }
    }

    /** The main app's player-link page for a new state and PKCE verifier, which are kept for the answer. */
    fun buildPlayerLinkUri(): Uri {
        val random = SecureRandom()
        // Each token is 32 random bytes in URL-safe Base64 without padding, which is 43
        // characters.
        fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val state = token()
        val verifier = token()
        linkState = state
        linkVerifier = verifier
        // The challenge is the unpadded URL-safe Base64 of the verifier's SHA-256, the PKCE S256
        // form.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return Uri.parse("exampleapp://player-link").buildUpon()
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("redirect_uri", "viwaplayer://auth/viwa")
            .build()
    }

    /** What the login screen says of a failed sign-in: the server's refusal by its code, else to try again. */
    fun toUserMessage(e: Throwable): String {
        // Codes are matched as substrings anywhere in the message, such as inside the "HTTP 4xx:
        // body" text of sendRequest. A null message falls through to the generic retry message.
        val text = e.message.orEmpty()
        return when {
            "INVALID_EMAIL_OR_PASSWORD" in text -> "ایمیل یا رمز درست نیست."
            "USER_ALREADY_EXISTS" in text -> "با این ایمیل قبلاً حساب ساخته شده؛ وارد شو."
            "PASSWORD_TOO_SHORT" in text -> "رمز باید دست‌کم ۸ حرف باشه."
            else -> "ورود انجام نشد؛ دوباره امتحان کن."
        }
    }

    /** Keeps the session a sign-in answered with, then reads the account's plan and box. */
    private fun signedIn(token: String, user: JSONObject): Session {
        // An explicit JSON null or a blank name becomes null. For email only JSON null becomes
        // null, so an empty string is kept.
        val name = if (user.isNull("name")) null else user.optString("name").ifBlank { null }
        val email = if (user.isNull("email")) null else user.optString("email")
        // isPremium always starts false here. The background refreshPremium corrects it, so until
        // then a paying account shows as free.
        val session = Session(token, user.optString("id"), name, email, false)
        setSession(session)
        scope.launch { refreshPremium(session) }
        return session
    }

    /** Signs out here at once and tells the server; the server's answer is not awaited. */
    fun signOut(from: String) {
        // Does nothing when already signed out, so no sign-out request is ever sent without a
        // token.
        val token = session.value?.token ?: return
        // Cleared before the request, so the app is signed out even when the server can't be
        // reached.
        setSession(null)
        scope.launch {
            // Sign-out errors are ignored.
            runCatching {
                // Uses the token captured above, since the session flow is already null by now.
                sendRequest("POST", "/api/auth/sign-out", JSONObject(), token)
            }
        }
    }

    /** Updates the premium flag from the account's subscriptions, then refreshes the account. */
    suspend fun refreshPremium(captured: Session) {
        try {
            // Asks with the captured token, so a refresh started before a sign-in change still
            // asks about the account it was started for.
            val body = sendRequest("GET", "/api/v1/me/subscriptions", null, captured.token)
            // The subscription list may come as a bare "data" array or as "data.items".
            var items: JSONArray? = body.optJSONArray("data")
            if (items == null) {
                items = body.optJSONObject("data")?.optJSONArray("items")
            }
            val now = System.currentTimeMillis()
            var premium = false
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val active = item.optString("status") == "active"
                    val endsAt = parseDate(item.optString("endDate"))
                    // One active item with a future end date is enough. Items that are not objects are
                    // skipped.
                    if (active && endsAt > now) {
                        premium = true
                    }
                }
            }
            // Compares against the live session, not the captured one, and writes only on a change.
            val current = AuthManager.session.value
            // Example: the live session has isPremium true, and no item is active with a future
            // end. premium stays false, so the session is rewritten with isPremium false.
            if (current != null && current.isPremium != premium) {
                setSession(current.copy(isPremium = premium))
            }
        } catch (e: SessionExpiredException) {
            Log.i("AcmeAccount", "session ended on the server")
            // This turns a session ended on the server into a local sign-out, prefs cleared
            // included.
            setSession(null)
            // An expired session is cleared and returns before refresh. Any other failure is logged
            // and still refreshes.
            return
        } catch (e: Exception) {
            Log.w("AcmeAccount", "premium refresh failed", e)
        }
        // Reached after success or a logged failure, so the box words sync either way.
        refresh()
    }
}
