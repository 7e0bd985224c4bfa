// Local replacement of the app's backend (written from the client's calls): server, router and helpers.
package kz.seltetia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kz.seltetia.android.core.network.*

val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true; explicitNulls = true; coerceInputValues = true }

class HttpError(val status: Int, val code: String, val detail: String, val fields: Map<String, List<String>>? = null) : Exception(detail)

fun fail(status: Int, code: String, detail: String): Nothing = throw HttpError(status, code, detail)
fun notFound(what: String): Nothing = fail(404, "not_found", "Не найдено: $what.")
/** Replaces the row whose [key] is [id]; 404 naming [what] when there is none. */
inline fun <T> List<T>.update(id: String, what: String, key: (T) -> String, change: (T) -> T): List<T> =
    if (none { key(it) == id }) notFound(what) else map { if (key(it) == id) change(it) else it }
fun positive(amount: Long) { if (amount < 1) invalid("amount", "Сумма должна быть больше нуля.") }
fun invalid(field: String, message: String): Nothing = throw HttpError(422, "validation", message, mapOf(field to listOf(message)))

class Reply(val status: Int, val body: String?, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

inline fun <reified T> ok(value: T) = Reply(200, json.encodeToString(value))

/** Who may call a route: [NONE] credential routes, [USER] any session (auth, push), [READ]/[WRITE] billing-gated, [PLATFORM] operators. */
enum class Gate { NONE, USER, READ, WRITE, PLATFORM }

class Route(val method: String, val api: String, val parts: List<String>, val gate: Gate, val handler: Call.() -> Reply)

class Call(
    val state: State, val ex: HttpExchange, val params: Map<String, String>,
    val query: Map<String, String>, val raw: String, val requestId: String, val bytes: ByteArray = ByteArray(0),
) {
    var session: Session? = null
    val now: Instant = Instant.now()
    val user: User get() = state.user(session!!.subjectId)
    val tenant: Tenant get() = state.tenant(user.tenantId)
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun param(name: String): String = params.getValue(name)

    /** Decodes the body as the model class (an empty body as `{}`). */
    inline fun <reified T> body(): T = try {
        json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: SerializationException) {
        fail(400, "validation", "Некорректный запрос: ${e.message?.substringBefore('\n')}")
    } catch (e: IllegalArgumentException) {
        fail(400, "validation", "Некорректный запрос.")
    }

    /** Replies with an ETag made from [content]; 304 when the client already holds it. */
    fun tagged(content: String, body: String): Reply {
        val tag = "\"" + hash(content) + "\""
        return if (header("If-None-Match") == tag) Reply(304, null, mapOf("ETag" to tag))
        else Reply(200, body, mapOf("ETag" to tag))
    }
}

fun hash(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

fun newId(): String = UUID.randomUUID().toString()

/** The backend replacement: one JDK HttpServer serving the mobile API under /api/v1 and the operator API under /api/platform. */
class StubServer(
    port: Int = 0, seedFile: File = File(System.getProperty("stubs.seed") ?: "stubs/seed.json"),
    val state: State = State(json.decodeFromString<Seed>(seedFile.readText())),
) {
    private val routes = mutableListOf<Route>()
    private val replays = HashMap<String, Reply>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val mobileBaseUrl: String get() = "http://127.0.0.1:$port/api/v1"
    val platformBaseUrl: String get() = "http://127.0.0.1:$port/api/platform"

    fun route(method: String, path: String, gate: Gate, api: String = "v1", handler: Call.() -> Reply) {
        routes += Route(method, api, path.trim('/').split('/'), gate, handler)
    }

    init {
        authRoutes(); orderRoutes(); shiftRoutes(); staffRoutes(); catalogRoutes(); financeRoutes(); platformRoutes(); exchangeRoutes()
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/") { ex -> ex.use { serve(it) } }
        http.start()
    }

    fun stop() { http.stop(0); (http.executor as java.util.concurrent.ExecutorService).shutdownNow() }

    private fun serve(ex: HttpExchange) {
        val requestId = ex.requestHeaders.getFirst("X-Request-Id") ?: newId()
        val reply = try {
            synchronized(state) { dispatch(ex, requestId) }
        } catch (e: HttpError) {
            val problem = Problem(e.code, e.code, e.status, e.detail, requestId, e.fields)
            Reply(e.status, json.encodeToString(problem), mapOf("Content-Type" to "application/problem+json"))
        } catch (e: Exception) {
            e.printStackTrace()
            val problem = Problem("internal", "internal", 500, "Внутренняя ошибка сервера.", requestId)
            Reply(500, json.encodeToString(problem), mapOf("Content-Type" to "application/problem+json"))
        }
        val h = ex.responseHeaders
        h["Content-Type"] = "application/json; charset=utf-8"
        h["X-Request-Id"] = requestId
        reply.headers.forEach { (k, v) -> h[k] = v }
        val bytes = reply.bytes ?: reply.body?.toByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(reply.status, if (reply.status == 304 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && reply.status != 304) ex.responseBody.write(bytes)
    }

    private fun dispatch(ex: HttpExchange, requestId: String): Reply {
        val segs = ex.requestURI.rawPath.trim('/').split('/')
        if (segs.size < 3 || segs[0] != "api") notFound("адрес")
        val rest = segs.drop(2).map { URLDecoder.decode(it, "UTF-8") }
        val method = ex.requestMethod.uppercase()
        val route = routes.filter { r ->
            r.api == segs[1] && r.method == method && r.parts.size == rest.size &&
                r.parts.indices.all { r.parts[it].startsWith("{") || r.parts[it] == rest[it] }
        }.minByOrNull { r -> r.parts.count { it.startsWith("{") } } ?: notFound("адрес")
        val params = route.parts.indices.filter { route.parts[it].startsWith("{") }
            .associate { route.parts[it].trim('{', '}') to rest[it] }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val call = ex.requestBody.readBytes().let { Call(state, ex, params, query, it.decodeToString(), requestId, it) }
        val mutation = method != "GET"
        if (route.gate != Gate.NONE) {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val session = token?.let { state.sessionByAccess(it, call.now) }
            if (session == null || session.platform != (route.gate == Gate.PLATFORM)) fail(401, "unauthorized", "Сессия истекла. Войдите снова.")
            call.session = session
            if (route.gate == Gate.READ || route.gate == Gate.WRITE) {
                val billing = state.billing(call.tenant, call.now)
                if (!billing.canRead || (mutation && !billing.canWrite)) fail(403, "subscription_required", "Подписка мойки не активна.")
                state.autoCloseTick(call.tenant, call.now)
                if (mutation && route.parts.last() != "reconcile" && state.pending(call.tenant, call.user) != null)
                    fail(409, "reconcile_required", "Сначала сверьте кассу прошлой смены.")
            }
        }
        // Idempotency-Key: a repeated mutation gets the first answer again.
        val key = ex.requestHeaders.getFirst("Idempotency-Key")?.takeIf { mutation && call.session != null }
            ?.let { call.session!!.subjectId + "|" + it }
        key?.let { k -> replays[k]?.let { return it } }
        return route.handler(call).also { if (key != null && it.status < 300) replays[key] = it }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val server = args.getOrNull(1)?.let { StubServer(port, File(it)) } ?: StubServer(port)
    println("Backend replacement at ${server.mobileBaseUrl} (platform ${server.platformBaseUrl})")
}
