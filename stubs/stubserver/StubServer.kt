// A stand-in for the app's own REST backend (which can't be had here), for local runs and tests: it keeps
// everything in memory, serves on the JDK's HTTP server on 127.0.0.1 and speaks JSON with org.json.
// E-mail codes are not mailed: they are printed on stdout and kept for verify (and for tests, lastCode).
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refusal answered as {"detail": message}; 401 only for "not signed in". */
class Refusal(val status: Int, message: String) : Exception(message)

fun refuse(status: Int, detail: String): Nothing = throw Refusal(status, detail)

internal fun now(): String = Instant.now().toString()

internal class Bytes(val type: String, val data: ByteArray)

internal class Parent(val id: Int, val email: String, var name: String, var password: String?, var verified: Boolean) {
    var codeUsedAt: String? = null
    var passwordUsedAt: String? = null
}

internal class Session(val id: Int, val token: String, val parent: Parent?, val kid: Kid?, val device: Device?, val deviceName: String) {
    val createdAt = now()
    var lastSeen = createdAt
    val expiresAt = Instant.now().plusSeconds(30L * 86400).toString()
    var revoked = false
    var push: JSONObject? = null
}

internal class Kid(val id: Int, val parent: Parent, var name: String) {
    var settings = JSONObject(DEFAULT_SETTINGS)
    val topicEnabled = mutableMapOf<Int, Boolean>()
    val zone: ZoneId get() = runCatching { ZoneId.of(settings.optString("schedule_timezone", "UTC")) }.getOrDefault(ZoneId.of("UTC"))
}

internal class Device(val id: Int, val kid: Kid, val name: String, val platform: String, var key: String) {
    var lastSeen = now()
    var revokedAt: String? = null
}

internal class Invite(val code: String, val kid: Kid, val expires: Instant)

internal class Topic(
    val id: Int, val owner: Parent?, val kidId: Int?, val title: String, val description: String, val operations: List<String>,
    val taskType: String, val min: Int?, val max: Int?, val maxResult: Int?, val fixed: Int?, val difficulty: Int
)

internal class Task(val id: Int, val question: String, val correct: Int, val topic: String) {
    var answered = false
    var answer: Int? = null
    var timedOut = false
    var right = false
    var elapsed = 0.0
    var helpLevel = 0
    var helpRequests = 0
    var solvedAfterHelp = false
    val helpEvents = JSONArray()
    var answeredAt = ""
    var shownAt: Instant = Instant.now()
}

/** An online training, or (device != null) an offline pack issued to one child device. */
internal class Training(val id: Int, val kid: Kid, val topicTitle: String, val tasks: List<Task>, val settings: JSONObject, val repeat: Boolean) {
    var status = "active"
    var index = 0
    var startedAt = now()
    var finishedAt = ""
    var stars = 0
    var streak = 0
    var feedback: JSONObject? = null
    var helpText = ""
    var issuedTo: Session? = null
    var expiresAt = ""
    val done get() = status == "finished" || status == "stopped"
    val answeredTasks get() = tasks.filter { it.answered }
}

internal class Tx(val id: Int, val kid: Kid, val amount: Int, val reason: String, val createdAt: String = now())

internal class Reward(val id: Int, val kid: Kid, val title: String, val type: String, val target: Int, val cost: Int, val hidden: Boolean) {
    val createdAt = now()
    var status = "active"
    var completedAt: String? = null
    var confirmedBy: String? = null
    var note = ""
}

internal class Note(val id: Int, val to: String, val title: String, val body: String) {
    var read = false
    val createdAt = now()
}

internal class Page(val id: Int, val name: String, val mime: String, val data: ByteArray, val sort: Int)

internal class Homework(val id: Int, val kid: Kid, val subject: String, val childComment: String?) {
    var status = "draft"
    val createdAt = now()
    var submittedAt: String? = null
    var parentComment: String? = null
    val pages = mutableListOf<Page>()
    var ai: JSONObject? = null
    var aiError: String? = null
    var aiErrorMessage: String? = null
    var aiStage: String? = null
    var processingStartedAt: String? = null
    var reviewSource: String? = null
    var manualReview: JSONObject? = null
}

internal class Release(val version: String, val title: String, val notes: String, val releasedAt: String, val highlights: List<String>, val changes: JSONObject, val file: ByteArray)

internal const val DEFAULT_SETTINGS = """{"task_count":10,"difficulty":1,"time_mode":"per_task","time_per_task_seconds":30,
"total_training_time_seconds":600,"auto_difficulty_enabled":true,"stars_per_correct":1,"stars_per_wrong":0,"stars_per_training":0,
"schedule_enabled":false,"schedule_time":"18:00","schedule_days":[1,2,3,4,5,6,7],"schedule_timezone":"UTC",
"schedule_advance_enabled":true,"schedule_advance_minutes":15,"training_help_enabled":true}"""

/** One request: path groups, query, body and the caller's session. */
class Call internal constructor(private val exchange: HttpExchange, private val groups: List<String>, private val server: StubServer) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val raw: ByteArray by lazy { exchange.requestBody.readBytes() }
    val body: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)) }
    internal var setCookie: String? = null
    internal val session: Session? by lazy {
        val token = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("masha_session=") }?.substringAfter('=')
        server.sessions.firstOrNull { it.token == token && !it.revoked && it.device?.revokedAt == null }
            ?.also { it.lastSeen = now(); it.device?.lastSeen = it.lastSeen }
    }

    fun id(index: Int = 0): Int = groups[index].toInt()
    fun group(index: Int = 0): String = groups[index]
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun queryInt(name: String): Int = query[name]?.toIntOrNull() ?: refuse(422, "Не указан параметр $name")
    fun str(name: String): String = body.optString(name).takeIf { body.has(name) && !body.isNull(name) }.orEmpty().trim()
}

class StubServer {
    private var http: HttpServer? = null
    private val routes = mutableListOf<Triple<String, Regex, Call.() -> Any?>>()
    private var lastId = 0
    internal val random = Random.Default
    internal val codes = ConcurrentHashMap<String, Pair<String, Instant>>()
    internal val parents = mutableListOf<Parent>()
    internal val sessions = mutableListOf<Session>()
    internal val kids = mutableListOf<Kid>()
    internal val devices = mutableListOf<Device>()
    internal val invites = mutableListOf<Invite>()
    internal val topics = mutableListOf<Topic>()
    internal val inactive = mutableSetOf<Pair<Int, Int>>()
    internal val trainings = mutableListOf<Training>()
    internal val events = mutableMapOf<String, JSONObject>()
    internal val transactions = mutableListOf<Tx>()
    internal val rewards = mutableListOf<Reward>()
    internal val notes = mutableListOf<Note>()
    internal val homework = mutableListOf<Homework>()
    internal val releases = mutableListOf<Release>()

    val port: Int get() = requireNotNull(http) { "not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        accountRoutes()
        learningRoutes()
        resultRoutes()
        motivationRoutes()
        homeworkRoutes()
        route("GET", "/health") { JSONObject().put("status", "ok") }
    }

    /** The last e-mail code "sent" to this address (trimmed, lowercased), or null. */
    fun lastCode(email: String): String? = codes[email.trim().lowercase()]?.first

    fun start(port: Int = 0): StubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    internal fun nextId(): Int = synchronized(this) { ++lastId }

    internal fun route(method: String, pattern: String, handler: Call.() -> Any?) {
        routes += Triple(method, Regex(pattern.replace("{id}", "([0-9]+)").replace("{v}", "([^/]+)")), handler)
    }

    internal fun notify(to: String, title: String, body: String) {
        notes += Note(nextId(), to, title, body)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val (status, result, call) = try {
            val match = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                regex.matchEntire(path)?.takeIf { method == exchange.requestMethod }?.let { it to handler }
            } ?: refuse(404, "Не найдено")
            val call = Call(exchange, match.first.groupValues.drop(1), this)
            Triple(200, synchronized(this) { match.second(call) }, call)
        } catch (refusal: Refusal) {
            Triple(refusal.status, JSONObject().put("detail", refusal.message), null)
        } catch (error: JSONException) {
            Triple(422, JSONObject().put("detail", "Некорректный запрос: ${error.message}"), null)
        } catch (error: Exception) {
            error.printStackTrace()
            Triple(500, JSONObject().put("detail", "Ошибка сервера: $error"), null)
        }
        call?.setCookie?.let { exchange.responseHeaders.add("Set-Cookie", "masha_session=$it; Path=/; HttpOnly") }
        val (type, data) = when (result) {
            is Bytes -> result.type to result.data
            null, Unit -> "application/json" to "{}".toByteArray()
            else -> "application/json; charset=utf-8" to result.toString().toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, data.size.toLong().takeIf { it > 0 } ?: -1)
        if (data.isNotEmpty()) exchange.responseBody.write(data)
    }

    // Access rules shared by the areas.

    internal fun Call.signedIn(): Session = session ?: refuse(401, "Войдите в аккаунт")

    internal fun Call.parent(): Parent = signedIn().parent ?: refuse(403, "Доступно только родителю")

    /** A child the caller may see: one of the parent's children, or the child of this device. */
    internal fun Call.kid(id: Int): Kid {
        val session = signedIn()
        val kid = kids.firstOrNull { it.id == id && (it.parent == session.parent || it == session.kid) }
        return kid ?: refuse(404, "Ребёнок не найден")
    }

    internal fun Call.kidOf(name: String = "child_id"): Kid = kid(if (query.containsKey(name)) queryInt(name) else body.getInt(name))

    internal fun Call.newSession(parent: Parent?, kid: Kid? = null, device: Device? = null): Session {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val name = device?.name ?: header("User-Agent") ?: "Устройство родителя"
        return Session(nextId(), token, parent, kid, device, name).also { sessions += it; setCookie = token }
    }

    internal fun balance(kid: Kid) = transactions.filter { it.kid == kid }.sumOf { it.amount }

    internal fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
}

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

internal fun <T> List<T>.json(transform: (T) -> Any): JSONArray = JSONArray().also { array -> forEach { array.put(transform(it)) } }

/** Starts the stand-in alone: port from args[0] (0 or none = any free port); prints its URL and each e-mail code. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("Stand-in server for the app: ${server.baseUrl}")
    println("Run the app with -Dru.norledex.app.api_base_url=${server.baseUrl}")
}
