// Stand-in for the app's backend: the servers behind the `.example` hosts (better-auth login, subscriptions, flashcards, ping, app config, caption model files, the demo film, AI explain and sentence split), one in-memory HTTP server on a loopback port.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Test- and start-facing API. One server runs per JVM; its port is in the System property [PORT_PROPERTY].
 * Robolectric loads this class again in each sandbox, so the helpers below do not touch the server's objects:
 * they call its loopback admin routes (`/_backend/...`). Data is therefore shared by every sandbox of the JVM;
 * tests clear it with [reset].
 */
object Backend {
    const val PORT_PROPERTY = "backend.port"

    /** Starts the server unless one already answers on the port in [PORT_PROPERTY]; routes `.example` hosts to it. */
    @JvmStatic
    @Synchronized
    fun start(): Int {
        ExampleHostRouting.install()
        runningPort()?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        val data = BackendServer { server.stop(1); executor.shutdown() }
        server.createContext("/", data::handle)
        server.executor = executor
        server.start()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        return server.address.port
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        if (runningPort() != null) admin("POST", "/_backend/stop")
        System.clearProperty(PORT_PROPERTY)
    }

    /** Clears users, sessions, cards, codes, files, the app config and the request log. */
    @JvmStatic
    fun reset() {
        admin("POST", "/_backend/reset")
    }

    /** The only way a user becomes premium: an active subscription for 30 days. */
    @JvmStatic
    fun makePremium(emailOrUserId: String) {
        admin("POST", "/_backend/premium", JSONObject().put("user", emailOrUserId))
    }

    /** The body of `https://updates.example/app/app-config.json`; null (the default) answers 404. */
    @JvmStatic
    fun setAppConfig(json: String?) {
        if (json == null) admin("DELETE", "/_backend/app-config") else admin("PUT", "/_backend/app-config", json.toByteArray())
    }

    /** The app's requests so far, as "METHOD /path" (no host, no query), oldest first. */
    @JvmStatic
    fun requests(): List<String> {
        val list = JSONArray(admin("GET", "/_backend/requests"))
        return List(list.length()) { list.getString(it) }
    }

    /** Creates a user (as sign-up would) and returns a fresh session token for it. */
    @JvmStatic
    @JvmOverloads
    fun addUser(name: String, email: String, password: String = "password123"): String =
        JSONObject(admin("POST", "/_backend/users", JSONObject().put("name", name).put("email", email).put("password", password)))
            .getString("token")

    /**
     * A one-time code for `POST /api/v1/auth/player-link/exchange`, as the companion app would obtain it.
     * [challengeOrVerifier] is the PKCE S256 challenge of the verifier, or the verifier itself. Creates the user if needed.
     */
    @JvmStatic
    fun issuePlayerLinkCode(userEmail: String, challengeOrVerifier: String): String =
        JSONObject(admin("POST", "/_backend/player-link-codes", JSONObject().put("email", userEmail).put("challenge", challengeOrVerifier)))
            .getString("code")

    /** The next request to [path] is answered [millis] late (a slow network for one call). */
    @JvmStatic
    fun answerNextLate(path: String, millis: Long) {
        admin("POST", "/_backend/late", JSONObject().put("path", path).put("millis", millis))
    }

    /** Serves [bytes] at [path] on every `.example` host (e.g. caption model files), with Range support. */
    @JvmStatic
    fun putFile(path: String, bytes: ByteArray) {
        admin("PUT", "/_backend/files" + (if (path.startsWith("/")) path else "/$path"), bytes)
    }

    private fun runningPort(): Int? {
        val port = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: return null
        return try {
            val conn = URL("http://127.0.0.1:$port/_backend/health").openConnection() as HttpURLConnection
            conn.connectTimeout = 1000
            conn.readTimeout = 1000
            try { if (conn.responseCode == 200) port else null } finally { conn.disconnect() }
        } catch (e: Exception) {
            null
        }
    }

    private fun admin(method: String, path: String, body: JSONObject) = admin(method, path, body.toString().toByteArray())

    private fun admin(method: String, path: String, body: ByteArray? = null): String {
        val port = System.getProperty(PORT_PROPERTY) ?: error("backend stand-in is not started; call Backend.start()")
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            check(code < 400) { "backend $method $path: HTTP $code $text" }
            return text
        } finally {
            conn.disconnect()
        }
    }
}

/** The server side: in-memory data and the routes. One instance per running server. */
private class BackendServer(private val shutdown: () -> Unit) {
    private class User(val id: String, var name: String, val email: String, val password: String?) {
        val createdAt = System.currentTimeMillis()
        var premiumUntil: Long? = null
    }

    private class Session(val id: String, val token: String, val userId: String) {
        val createdAt = System.currentTimeMillis()
        /**
         * Expiry stays fixed at creation; better-auth by default moves it forward when a session
         * more than a day old is used.
         */
        val expiresAt = createdAt + 7 * DAY
    }

    private class Card(val id: String, val userId: String, val requestId: String?, val json: JSONObject)

    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val path: String = ex.requestURI.path ?: "/"
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val body: ByteArray = ex.requestBody.readBytes()
        fun json(): JSONObject = body.decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    }

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val cards = LinkedHashMap<String, Card>()
    private val playerLinkCodes = HashMap<String, Pair<String, String>>() // code → (userId, challenge)
    private val socialLogins = HashMap<String, String>() // state → callbackURL
    private val files = HashMap<String, ByteArray>()
    private val downloads = HashMap<String, Int>() // subtitle file path → times downloaded
    private val requestLog = ArrayList<String>()
    private val late = HashMap<String, Long>() // path → delay of its next answer
    private var appConfig: String? = null
    private val ids = AtomicLong() // not reset, so ids never repeat within a JVM

    fun handle(ex: HttpExchange) {
        var delay = 0L
        val reply = try {
            val call = Call(ex)
            synchronized(this) {
                if (!call.path.startsWith("/_backend/")) requestLog += "${call.method} ${call.path}"
                delay = late.remove(call.path) ?: 0L
                route(call)
            }
        } catch (e: org.json.JSONException) {
            fail(400, "INVALID_JSON", e.message ?: "invalid JSON")
        } catch (e: Exception) {
            fail(500, "INTERNAL", e.toString())
        }
        Thread.sleep(delay)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.body.isNotEmpty()) ex.responseHeaders.set("Content-Type", reply.type)
        val noBody = reply.body.isEmpty() || ex.requestMethod.equals("HEAD", ignoreCase = true)
        ex.sendResponseHeaders(reply.code, if (noBody) -1 else reply.body.size.toLong())
        if (!noBody) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(c: Call): Reply {
        val get = c.method == "GET" || c.method == "HEAD"
        val post = c.method == "POST"
        val p = c.path
        return when {
            p.startsWith("/_backend/") -> admin(c)
            p == "/" && get -> Reply(200, "ok".toByteArray(), "text/plain") // base-URL latency probe (backend.example)
            p == "/api/v1/ping" && get -> ok(JSONObject().put("ok", true))
            p == "/app/app-config.json" && get -> appConfig?.let { Reply(200, it.toByteArray()) } ?: fail(404, "NOT_FOUND", "no app config")
            p == "/api/auth/sign-up/email" && post -> signUp(c.json())
            p == "/api/auth/sign-in/email" && post -> signIn(c.json())
            p == "/api/auth/get-session" && get -> getSession(c)
            p == "/api/auth/sign-out" && post -> signOut(c)
            p == "/api/auth/sign-in/social" && post -> socialStart(c)
            p.startsWith("/oauth/") && p.endsWith("/authorize") && get -> socialAuthorize(c)
            p == "/api/v1/auth/player-link/exchange" && post -> playerLinkExchange(c.json())
            p == "/api/v1/events" && post -> ok(JSONObject().put("accepted", c.json().optJSONArray("batch")?.length() ?: 0))
            p == "/api/v1/me/subscriptions" && get -> withUser(c) { subscriptions(it) }
            p == "/api/v1/me/flashcards" && get -> withUser(c) { listCards(it, c) }
            p == "/api/v1/me/flashcards" && post -> withUser(c) { createCard(it, c) }
            p.startsWith("/api/v1/me/flashcards/") && c.method == "DELETE" -> withUser(c) { deleteCard(it, p.substringAfterLast('/')) }
            p == "/api/v1/ai/explain" && post -> withUser(c) { explain(c.json()) }
            p == "/api/v1/ai/split-sentence" && post -> withUser(c) { splitSentence(c.json()) }
            p == "/api/v1/subtitles/search" && get -> withUser(c) { searchSubtitles(it, c) }
            p == "/api/v1/subtitles/download" && post -> withUser(c) { downloadSubtitle(it, c.json()) }
            get && files.containsKey(p) -> serveFile(files.getValue(p), c.header("Range"))
            p == "/demo/demo.mp4" && get -> serveFile(demoFilm, c.header("Range"))
            else -> fail(404, "NOT_FOUND", "no route for ${c.method} $p")
        }
    }

    // ---- better-auth ----

    private fun signUp(body: JSONObject): Reply {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (!email.contains('@') || password.isEmpty()) return fail(400, "VALIDATION_ERROR", "email and password are required")
        if (password.length < 8) return fail(400, "PASSWORD_TOO_SHORT", "Password too short")
        if (userByEmail(email) != null) return fail(422, "USER_ALREADY_EXISTS", "User already exists")
        val user = newUser(body.optString("name"), email, password)
        return sessionReply(user, newSession(user))
    }

    private fun signIn(body: JSONObject): Reply {
        val user = userByEmail(body.optString("email").trim().lowercase())
        if (user?.password == null || user.password != body.optString("password")) {
            return fail(401, "INVALID_EMAIL_OR_PASSWORD", "Invalid email or password")
        }
        return sessionReply(user, newSession(user))
    }

    private fun getSession(c: Call): Reply {
        val session = sessionOf(c) ?: return fail(401, "UNAUTHORIZED", "no session")
        val user = users.getValue(session.userId)
        return ok(JSONObject().put("session", session.json()).put("user", user.json()))
    }

    private fun signOut(c: Call): Reply {
        sessionOf(c)?.let { sessions.remove(it.token) }
        return Reply(200, JSONObject().put("success", true).toString().toByteArray(),
            headers = mapOf("Set-Cookie" to "$COOKIE=; Path=/; Max-Age=0"))
    }

    /** `{provider, callbackURL}` → `{url}`: a loopback page standing for the provider's consent screen. */
    private fun socialStart(c: Call): Reply {
        val body = c.json()
        val provider = body.optString("provider")
        val callback = body.optString("callbackURL")
        if (provider.isEmpty() || callback.isEmpty()) return fail(400, "VALIDATION_ERROR", "provider and callbackURL are required")
        val state = token()
        socialLogins[state] = callback
        val url = "http://127.0.0.1:${c.ex.localAddress.port}/oauth/$provider/authorize?state=$state"
        return ok(JSONObject().put("url", url).put("redirect", true))
    }

    /**
     * The provider "approves" at once: signs in (or creates) the account named by `email`/`name` (default
     * `user@<provider>.example`) and redirects to callbackURL with `cookie=<session token>`.
     */
    private fun socialAuthorize(c: Call): Reply {
        val callback = socialLogins.remove(c.query["state"]) ?: return fail(400, "INVALID_STATE", "unknown state")
        val provider = c.path.removePrefix("/oauth/").removeSuffix("/authorize")
        val email = (c.query["email"] ?: "user@$provider.example").lowercase()
        val user = userByEmail(email) ?: newUser(c.query["name"] ?: email.substringBefore('@'), email, null)
        val session = newSession(user)
        val location = callback + (if ('?' in callback) "&" else "?") + "cookie=" + URLEncoder.encode(session.token, "UTF-8")
        return Reply(302, headers = mapOf("Location" to location, "Set-Cookie" to cookie(session)))
    }

    /** `{code, verifier}` → a session like sign-in. The code is single-use and bound to a PKCE challenge. */
    private fun playerLinkExchange(body: JSONObject): Reply {
        val code = body.optString("code")
        val verifier = body.optString("verifier")
        val (userId, challenge) = playerLinkCodes[code] ?: return fail(400, "INVALID_CODE", "unknown or used code")
        // Passes a verifier equal to the challenge as well as one whose S256 hash equals it;
        // PKCE's S256 method checks only the hash.
        if (verifier.isEmpty() || (verifier != challenge && s256(verifier) != challenge)) {
            return fail(400, "INVALID_VERIFIER", "verifier does not match")
        }
        playerLinkCodes.remove(code)
        val user = users.getValue(userId)
        return sessionReply(user, newSession(user))
    }

    // ---- /api/v1/me ----

    private fun subscriptions(user: User): Reply {
        val until = user.premiumUntil
        val data = JSONArray()
        if (until != null && until > System.currentTimeMillis()) {
            data.put(JSONObject().put("id", "sub-${user.id}").put("status", "active").put("plan", "premium")
                .put("startDate", iso(until - 30 * DAY)).put("endDate", iso(until)))
        }
        return ok(JSONObject().put("data", data))
    }

    private fun listCards(user: User, c: Call): Reply {
        val mine = cards.values.filter { it.userId == user.id }
        val offset = c.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = c.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 50
        val page = JSONArray()
        mine.drop(offset).take(limit).forEach { page.put(it.json) }
        return ok(JSONObject().put("data", page).put("total", mine.size).put("offset", offset).put("limit", limit))
    }

    /** The draft's fields are kept as sent; the server adds id, box "new" and a review due tomorrow. */
    private fun createCard(user: User, c: Call): Reply {
        val body = c.json()
        val requestId = c.header("Idempotency-Key") ?: body.optString("requestId").ifEmpty { null }
        cards.values.firstOrNull { it.userId == user.id && requestId != null && it.requestId == requestId }
            ?.let { return ok(JSONObject().put("data", it.json)) }
        if (body.optString("word").isBlank()) return fail(400, "VALIDATION_ERROR", "word is required")
        val id = "card-${ids.incrementAndGet()}"
        val now = System.currentTimeMillis()
        val json = JSONObject(body.toString()).apply { remove("requestId") }
            .put("id", id).put("box", "new").put("nextReview", iso(now + DAY)).put("createdAt", iso(now))
        cards[id] = Card(id, user.id, requestId, json)
        return Reply(201, JSONObject().put("data", json).toString().toByteArray())
    }

    private fun deleteCard(user: User, id: String): Reply {
        if (cards[id]?.userId != user.id) return fail(404, "NOT_FOUND", "no card $id")
        cards.remove(id)
        return ok(JSONObject().put("data", JSONObject().put("id", id).put("deleted", true)))
    }

    // ---- AI answers (no model here: worked out from the text sent) ----

    private val particles = setOf("up", "down", "out", "off", "in", "on", "over", "away", "back", "around", "through")

    /** Kind from the words: verb + particle is a phrasal verb, other word groups a collocation. */
    private fun kindOf(words: List<String>) = when {
        words.size == 2 && words[1].lowercase() in particles -> "phrasal_verb"
        words.size > 1 -> "collocation"
        else -> ""
    }

    /** The meaning quotes the context sentence that holds the text; the example is that sentence. */
    private fun explain(body: JSONObject): Reply {
        val text = body.optString("text").trim()
        if (text.isEmpty()) return fail(400, "VALIDATION_ERROR", "text is required")
        val context = body.optString("context").takeIf { body.has("context") && !body.isNull("context") }.orEmpty()
        val example = context.split(Regex("(?<=[.!?])\\s+")).firstOrNull { it.contains(text, ignoreCase = true) }
        val words = text.split(Regex("\\s+"))
        val data = JSONObject().put("translation", "«${text.lowercase()}»").put("kind", kindOf(words))
            .put("meaning", if (example != null) "«$text» در «$example»" else "«$text»")
            .put("otherMeanings", JSONArray(words.filter { words.size > 1 && it.length > 2 }))
            .put("example", example ?: "")
        return ok(JSONObject().put("data", data))
    }

    /** Phrasal verbs (word + particle) and "word the/a/an word" groups of the sentence. */
    private fun splitSentence(body: JSONObject): Reply {
        val text = body.optString("text").trim()
        if (text.isEmpty()) return fail(400, "VALIDATION_ERROR", "text is required")
        val words = text.split(Regex("\\s+")).map { it.trim(',', '.', '!', '?', ';', ':', '"') }.filter { it.isNotEmpty() }
        val phrases = JSONArray()
        for (i in 1 until words.size) {
            val group = when {
                words[i].lowercase() in particles -> listOf(words[i - 1], words[i])
                i + 1 < words.size && words[i].lowercase() in setOf("the", "a", "an") -> listOf(words[i - 1], words[i], words[i + 1])
                else -> continue
            }
            phrases.put(JSONObject().put("text", group.joinToString(" ")).put("kind", kindOf(group)).put("meaningFa", "«${group.joinToString(" ")}»"))
        }
        val data = JSONObject().put("translation", words.joinToString(" ")).put("phrases", phrases)
        return ok(JSONObject().put("data", data))
    }

    // ---- subtitles: the files put under /subtitles/ (Backend.putFile), for subscribers ----

    private fun subtitleFiles() = files.filterKeys { it.startsWith("/subtitles/") }.toSortedMap()

    private fun subtitleId(path: String) = path.hashCode().toLong() and 0xffffffffL

    /** Files whose name holds every word of the query; the language is the tag before the extension (`film.fa.srt`), else en. */
    private fun searchSubtitles(user: User, c: Call): Reply {
        if ((user.premiumUntil ?: 0L) < System.currentTimeMillis()) return fail(403, "NOT_PREMIUM", "subtitle search needs a subscription")
        val words = c.query["query"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val data = JSONArray()
        for (path in subtitleFiles().keys) {
            val name = path.removePrefix("/subtitles/")
            if (!words.all { name.lowercase().replace('.', ' ').contains(it) }) continue
            data.put(JSONObject().put("file_id", subtitleId(path)).put("file_name", name)
                .put("language", name.substringBeforeLast('.').substringAfterLast('.', "en")).put("release", name.substringBeforeLast('.'))
                .put("download_count", downloads[path] ?: 0).put("hearing_impaired", false).put("moviehash_match", false))
        }
        return ok(JSONObject().put("data", data))
    }

    private fun downloadSubtitle(user: User, body: JSONObject): Reply {
        if ((user.premiumUntil ?: 0L) < System.currentTimeMillis()) return fail(403, "NOT_PREMIUM", "subtitle download needs a subscription")
        val (path, bytes) = subtitleFiles().entries.firstOrNull { subtitleId(it.key) == body.optLong("file_id") }?.toPair()
            ?: return fail(404, "NOT_FOUND", "no subtitle ${body.optLong("file_id")}")
        downloads.merge(path, 1, Int::plus)
        return ok(JSONObject().put("file_name", path.removePrefix("/subtitles/"))
            .put("content", java.util.Base64.getEncoder().encodeToString(bytes)))
    }

    // ---- files ----

    /** Whole file, or from a `Range: bytes=a-[b]` offset with 206 (model downloads resume that way). */
    private fun serveFile(bytes: ByteArray, range: String?): Reply {
        // Only a single `bytes=a-` or `bytes=a-b` range is served; a suffix range such as
        // `bytes=-500` or a list of ranges gets the whole file with 200, where full HTTP range
        // support answers 206 with those bytes.
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) } ?: return Reply(200, bytes, "application/octet-stream")
        val from = m.groupValues[1].toLong()
        if (from >= bytes.size) return Reply(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        val to = (m.groupValues[2].toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
        return Reply(206, bytes.copyOfRange(from.toInt(), to.toInt() + 1), "application/octet-stream",
            mapOf("Content-Range" to "bytes $from-$to/${bytes.size}"))
    }

    // ---- admin routes used by the Backend helpers ----

    private fun admin(c: Call): Reply {
        val p = c.path.removePrefix("/_backend")
        when {
            p == "/health" -> {}
            p == "/stop" -> Thread(shutdown, "backend-stop").start()
            p == "/reset" -> {
                users.clear(); sessions.clear(); cards.clear(); playerLinkCodes.clear()
                socialLogins.clear(); files.clear(); downloads.clear(); requestLog.clear(); late.clear(); appConfig = null
            }
            p == "/late" -> c.json().let { late[it.getString("path")] = it.getLong("millis") }
            p == "/requests" -> return Reply(200, JSONArray(requestLog).toString().toByteArray())
            p == "/app-config" -> appConfig = if (c.method == "DELETE") null else c.body.decodeToString()
            p == "/premium" -> {
                val key = c.json().getString("user")
                val user = users[key] ?: userByEmail(key.lowercase()) ?: return fail(404, "NOT_FOUND", "no user $key")
                user.premiumUntil = System.currentTimeMillis() + 30 * DAY
            }
            p == "/users" -> {
                val body = c.json()
                val email = body.getString("email").lowercase()
                val user = userByEmail(email) ?: newUser(body.optString("name"), email, body.optString("password"))
                return ok(JSONObject().put("token", newSession(user).token).put("userId", user.id))
            }
            p == "/player-link-codes" -> {
                val body = c.json()
                val email = body.getString("email").lowercase()
                val user = userByEmail(email) ?: newUser(email.substringBefore('@'), email, null)
                val code = token()
                playerLinkCodes[code] = user.id to body.getString("challenge")
                return ok(JSONObject().put("code", code))
            }
            p.startsWith("/files/") -> files[p.removePrefix("/files")] = c.body
            else -> return fail(404, "NOT_FOUND", "no admin route $p")
        }
        return ok(JSONObject().put("ok", true))
    }

    // ---- helpers ----

    private fun withUser(c: Call, block: (User) -> Reply): Reply {
        val session = sessionOf(c) ?: return fail(401, "UNAUTHORIZED", "missing or unknown token")
        return block(users.getValue(session.userId))
    }

    /** The session of `Authorization: Bearer <token>`, or of the better-auth cookie (a bare token is accepted too). */
    private fun sessionOf(c: Call): Session? {
        val bearer = c.header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val cookieHeader = c.header("Cookie")?.trim()
        val fromCookie = cookieHeader?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.substringBefore('=').endsWith(COOKIE) }?.substringAfter('=')
            ?: cookieHeader?.takeIf { '=' !in it && it.isNotEmpty() }
        // A signed better-auth cookie is "<token>.<signature>"; tokens here contain no dot.
        val token = bearer ?: fromCookie?.let { decode(it).substringBefore('.') } ?: return null
        return sessions[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
    }

    private fun userByEmail(email: String) = users.values.firstOrNull { it.email == email }

    private fun newUser(name: String, email: String, password: String?): User =
        User("user-${ids.incrementAndGet()}", name, email, password).also { users[it.id] = it }

    private fun newSession(user: User): Session =
        Session("session-${ids.incrementAndGet()}", token(), user.id).also { sessions[it.token] = it }

    private fun sessionReply(user: User, session: Session) = Reply(
        200,
        JSONObject().put("redirect", false).put("token", session.token).put("user", user.json()).toString().toByteArray(),
        headers = mapOf("Set-Cookie" to cookie(session), "set-auth-token" to session.token),
    )

    /**
     * The cookie carries the bare token; better-auth signs the value as `<token>.<signature>`.
     */
    private fun cookie(session: Session) = "$COOKIE=${session.token}; Path=/; HttpOnly; SameSite=Lax; Max-Age=${7 * DAY / 1000}"

    private fun User.json() = JSONObject().put("id", id).put("name", name).put("email", email)
        .put("emailVerified", true).put("image", JSONObject.NULL).put("createdAt", iso(createdAt)).put("updatedAt", iso(createdAt))

    private fun Session.json() = JSONObject().put("id", id).put("token", token).put("userId", userId)
        .put("createdAt", iso(createdAt)).put("expiresAt", iso(expiresAt))

    private fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray())

    private fun fail(code: Int, name: String, message: String) =
        Reply(code, JSONObject().put("code", name).put("message", message).toString().toByteArray())

    companion object {
        const val COOKIE = "better-auth.session_token"
        const val DAY = 24L * 60 * 60 * 1000
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun iso(millis: Long): String = ISO.format(Instant.ofEpochMilli(millis))
        /** The login screen's demo film: an MP4 header (60 s, 1280x720 video track) without samples; nothing here decodes video. */
        val demoFilm: ByteArray by lazy {
            fun box(type: String, vararg parts: ByteArray): ByteArray {
                val body = parts.fold(ByteArray(0)) { a, b -> a + b }
                return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
            }
            val matrix = ByteBuffer.allocate(36).apply { intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { putInt(it) } }.array()
            val mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(60_000).putInt(0x10000)
                .putShort(0x100).put(ByteArray(10)).put(matrix).put(ByteArray(24)).putInt(2).array()
            val tkhd = ByteBuffer.allocate(84).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(60_000)
                .put(ByteArray(16)).put(matrix).putInt(1280 shl 16).putInt(720 shl 16).array()
            val ftyp = box("ftyp", "isom".toByteArray(), ByteBuffer.allocate(4).putInt(0x200).array(), "isommp41".toByteArray())
            ftyp + box("moov", box("mvhd", mvhd), box("trak", box("tkhd", tkhd)))
        }
        fun token(): String = UUID.randomUUID().toString().replace("-", "")
        fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
        fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    }
}
