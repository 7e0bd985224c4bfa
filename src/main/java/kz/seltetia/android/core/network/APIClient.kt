package kz.seltetia.android.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Ktor client for the SelteTia backend.
 *
 * Auth is header-based (`Authorization: Bearer`). On a 401 the client asks [refresher] to mint a
 * new access token (guarded by a mutex so concurrent 401s coalesce into one refresh) and retries
 * the original request exactly once; if the retried request is still unauthorized,
 * [ApiError.Unauthorized] propagates.
 *
 * A non-2xx response is decoded into a [Problem] and surfaced as [ApiError.Problem]; transport
 * failures become [ApiError.Transport].
 */
class APIClient(
    /** No trailing slash; request paths are appended as-is. */
    val baseUrl: String,
    private val tokens: AccessTokenStore,
    /** May be wired after construction. */
    var refresher: AccessTokenRefreshing? = null,
    /** Invoked after any successful mutation. Null disables it. */
    var onMutation: (suspend () -> Unit)? = null,
) {
    /** Invoked when a request is rejected with the `reconcile_required` problem code. */
    var onReconcileRequired: (() -> Unit)? = null

    /**
     * Not sent by any request in this class.
     */
    var deviceId: String = ""
    var deviceName: String = "Android"

    /** Tolerant decoder — ignores unknown fields. */
    val json: Json = Json {
        // Lenient parsing plus ignoring unknown keys lets newer server fields and loosely
        // formatted JSON decode without errors.
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = true
        // Include fields still at their default value when serializing.
        encodeDefaults = true
    }

    private val http = HttpClient(OkHttp) {
        // With expectSuccess off, Ktor does not throw on non-2xx statuses, so every status reaches
        // the mapping in perform.
        expectSuccess = false   // we map status codes ourselves
        install(ContentNegotiation) { json(json) }
        engine {
            config {
                // A timeout surfaces as SocketTimeoutException and is mapped to a Transport error
                // in perform.
                connectTimeout(java.time.Duration.ofSeconds(15))
                readTimeout(java.time.Duration.ofSeconds(30))
                writeTimeout(java.time.Duration.ofSeconds(30))
            }
        }
    }

    private val refreshMutex = Mutex()

    // ── Feed response cache ─────────────────────────────────────────────────────────────────
    //
    // Successful `GET /orders` responses that carry an ETag are kept, keyed by path, sorted query
    // and bearer, and revalidated with `If-None-Match`; a 304 then returns the cached body. The
    // 8-entry/2 MB caps keep the cache small.
    private val feedCache = ConcurrentHashMap<String, CachedResponse>()

    /** Drops cached feed responses. */
    fun clearResponseCache() { feedCache.clear() }

    // ── typed request helpers ───────────────────────────────────────────────────────────────

    /**
     * General form: [body] (a @Serializable object, or null for none) goes out as JSON and the
     * reply is decoded as [T].
     */
    suspend inline fun <reified T> send(
        method: HttpMethod,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: Any? = null,
    ): T = json.decodeFromString(
        sendText(method, path, query, body?.let { json.encodeToString(json.serializersModule.serializer(it.javaClass), it) })
    )

    suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T {
        val text = sendText(HttpMethod.Get, path, query, body = null)
        return json.decodeFromString(text)
    }

    /**
     * Conditional GET — sends `If-None-Match: [etag]` and returns **null** on `304 Not Modified`
     * (the cached data is still current), or the decoded payload plus the new ETag on success.
     */
    suspend inline fun <reified T> getIfChanged(path: String, etag: String): Pair<T, String?>? {
        val raw = perform(HttpMethod.Get, path, emptyMap(), body = null, contentType = null, conditionalEtag = etag)
        // A 304 comes back from perform with an empty body only because a conditionalEtag was
        // passed. Without one, a 304 would be handled through the feed cache instead.
        if (raw.status == HttpStatusCode.NotModified) return null
        val text = raw.text()
        return json.decodeFromString<T>(text) to raw.headers["ETag"]
    }

    suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        json.decodeFromString(sendText(HttpMethod.Post, path, emptyMap(), json.encodeToString(body)))

    /** POST without a request body. */
    suspend inline fun <reified T> post(path: String): T =
        json.decodeFromString(sendText(HttpMethod.Post, path, emptyMap(), body = null))

    suspend inline fun <reified B, reified T> patch(path: String, body: B): T =
        json.decodeFromString(sendText(HttpMethod.Patch, path, emptyMap(), json.encodeToString(body)))

    suspend inline fun <reified B, reified T> put(path: String, body: B): T =
        json.decodeFromString(sendText(HttpMethod.Put, path, emptyMap(), json.encodeToString(body)))

    suspend inline fun <reified T> delete(path: String): T =
        json.decodeFromString(sendText(HttpMethod.Delete, path, emptyMap(), body = null))

    // ── file download ───────────────────────────────────────────────────────────────────────

    /** Fetches a binary file and returns the raw bytes plus the filename from the
     * `Content-Disposition` header (falling back to `export.xlsx`). A non-2xx response throws, so
     * an error page is never returned as file content. */
    suspend fun download(path: String, query: Map<String, String> = emptyMap()): Pair<ByteArray, String> {
        val resp = perform(HttpMethod.Get, path, query, null, null)
        // Any non-2xx status has already thrown inside perform, so only success bodies reach this
        // line. A missing or unparseable header falls back to the default name.
        val name = fileName(resp.headers["Content-Disposition"] ?: "") ?: "export.xlsx"
        return resp.bytes to name
    }

    // ── file upload ─────────────────────────────────────────────────────────────────────────

    /** Uploads an `.xlsx` as a `multipart/form-data` part named `file` and decodes the JSON response.
     * CR, LF and quotes in the name are replaced before it goes into the Content-Disposition, so the
     * name can't inject a header. Ktor sets the multipart `Content-Type` with its boundary from the
     * form. */
    suspend inline fun <reified T> upload(path: String, fileBytes: ByteArray, fileName: String): T =
        json.decodeFromString(uploadText(path, fileBytes, fileName))

    /** Non-reified helper that performs the upload and returns the raw response text; [upload]
     * decodes it. */
    suspend fun uploadText(path: String, fileBytes: ByteArray, fileName: String): String {
        // Only CR, LF and the double quote are replaced. For example, `a"b\r\n.xlsx` becomes
        // `a_b__.xlsx`.
        val safeName = fileName.replace("\r", "_").replace("\n", "_").replace("\"", "_")
        val formData = formData {
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                append(HttpHeaders.ContentDisposition, "filename=\"$safeName\"")
            })
        }
        return perform(HttpMethod.Post, path, emptyMap(), MultiPartFormDataContent(formData), null).text()
    }

    // ── core ───────────────────────────────────────────────────────────────────────────────

    suspend fun sendText(method: HttpMethod, path: String, query: Map<String, String> = emptyMap(), body: String? = null): String {
        val ct = if (body != null) ContentType.Application.Json else null
        val resp = perform(method, path, query, body, ct)
        // An empty or whitespace-only body, such as from a 204, becomes "{}" so that decoding into
        // an object with defaults still succeeds.
        return resp.text().ifBlank { "{}" }
    }

    @OptIn(io.ktor.utils.io.InternalAPI::class)
    suspend fun perform(
        method: HttpMethod,
        path: String,
        query: Map<String, String>,
        body: Any?,
        contentType: ContentType?,
        retrying: Boolean = false,
        requestId: String = UUID.randomUUID().toString(),
        idempotencyKey: String? = if (isMutation(method)) UUID.randomUUID().toString() else null,
        conditionalEtag: String? = null,
    ): RawResponse {
        // The token is read once and used both for the cache key and for the Authorization header.
        // After a refresh, the recursive call reads the new token and so builds a new key.
        val token = tokens.token

        // Route → response cache key: GET path + sorted query + current token. The auth token is part
        // of the key so an entry can never survive a logout/account swap and feed stale/foreign data.
        val routeCacheKey = "$path?" +
            query.entries.sortedBy { it.key }.joinToString("&") { "${it.key}=${it.value}" } + "|" + (token ?: "")
        // A cache entry is looked up only for the `/orders` feed GET. Every other route sends no
        // stored validator.
        val cached = if (method == HttpMethod.Get && path == "/orders") feedCache[routeCacheKey] else null

        val resp = try {
            http.request(baseUrl + path) {
                this.method = method
                header(HttpHeaders.Accept, "application/json, application/problem+json")
                header(HttpHeaders.UserAgent, "SelteTia-Android/1")
                header("X-Request-Id", requestId)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                (conditionalEtag ?: cached?.etag)?.let { header(HttpHeaders.IfNoneMatch, it) }
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                query.forEach { (k, v) -> parameter(k, v) }
                if (body != null) {
                    contentType?.let { contentType(it) }
                    if (body is OutgoingContent) {
                        // A pre-built multipart body carries its own Content-Type (with boundary).
                        setBody(body); bodyType = null
                    } else {
                        // Plain string bodies go out with an explicit Any type, so content
                        // negotiation leaves the already encoded JSON text as it is.
                        setBody(body); bodyType = io.ktor.util.reflect.TypeInfo(Any::class, kotlin.reflect.typeOf<Any>())
                    }
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown as ApiError.Cancelled, so callers can tell it
            // apart from network failures.
            throw ApiError.Cancelled
        } catch (e: java.io.IOException) {
            throw when (e) {
                is java.net.UnknownHostException -> ApiError.Offline
                is java.net.SocketTimeoutException -> ApiError.Transport("Сервер не ответил вовремя. Повторите ещё раз.")
                is java.net.ConnectException -> ApiError.Transport("Связь оборвалась. Повторим, как только сеть вернётся.")
                else -> ApiError.Transport("Не удалось связаться с сервером. Повторите ещё раз.")
            }
        }

        if (resp.status == HttpStatusCode.Unauthorized) {
            // On credential routes a 401 means the credentials were rejected, not that the token
            // expired. The server's problem is surfaced and no refresh is attempted. If the body
            // is not a Problem, the result is plain Unauthorized.
            if (path in CREDENTIAL_ROUTES) {
                val problem = runCatching {
                    json.decodeFromString<Problem>(resp.readBytes().decodeToString())
                }.getOrNull()
                throw problem?.let { ApiError.Problem(it) } ?: ApiError.Unauthorized
            }
            // Token expired → one refresh guarded by the mutex, then retry once.
            val refresher = this.refresher
            // Retry happens at most once per call because the recursive call passes retrying =
            // true. A 401 from the refresh route itself is never retried, since refreshing there
            // would call back into the same route.
            if (retrying || refresher == null || path == "/auth/refresh") throw ApiError.Unauthorized
            // Concurrent 401s wait on this mutex one at a time. Each one still calls
            // refreshAccessToken after taking the lock; the mutex only keeps those calls from
            // overlapping.
            refreshMutex.withLock {
                refresher.refreshAccessToken()
            }
            // The retry reuses the same request id and idempotency key, so the server can
            // recognise the second attempt as a repeat of the first and not apply the mutation
            // twice.
            return perform(method, path, query, body, contentType, retrying = true,
                requestId = requestId,
                idempotencyKey = idempotencyKey,
                conditionalEtag = conditionalEtag)
        }

        // Revalidate with the existing validator.
        if (resp.status == HttpStatusCode.NotModified) {
            // Conditional-GET requested explicitly — no body; the caller interprets the 304.
            if (conditionalEtag != null) return RawResponse(resp.status, resp.headers, ByteArray(0))
            // 304 on a cached GET → return the cached bytes under a 200 so the caller decodes them.
            cached?.let { return RawResponse(HttpStatusCode.OK, resp.headers, it.body.toByteArray()) }
        }

        // A body that cannot be read is treated as empty. An error status then falls through to
        // the generic Transport error with the status code, and a success returns zero bytes.
        val responseBytes = runCatching { resp.readBytes() }.getOrDefault(ByteArray(0))
        if (!resp.status.isSuccess()) {
            val problem = runCatching {
                json.decodeFromString<Problem>(responseBytes.decodeToString())
            }.getOrNull()
            // The reconcile callback runs before the error is thrown, so the owner is notified
            // even if the caller swallows the exception.
            if (problem?.code == "reconcile_required") {
                onReconcileRequired?.invoke()
            }
            throw problem?.let { ApiError.Problem(it) }
                ?: ApiError.Transport("Ошибка сервера (${resp.status.value})", resp.status.value)
        }

        // GETs are never purged or reported here. Only the four mutation methods clear the cache
        // and notify the owner.
        if (!isMutation(method)) {
            // Only the `/orders` feed GET is cached; other GETs, such as `/orders/123`, never share
            // response bytes.
            if (method == HttpMethod.Get && path == "/orders") {
                val etag = resp.headers[HttpHeaders.ETag]
                // Bodies larger than 2,000,000 bytes, or responses without an ETag, are returned
                // but not stored.
                if (etag != null && responseBytes.size <= 2_000_000) {
                    // When the cache reaches 8 entries it is cleared completely before the new
                    // entry goes in, so the next feed request after the ninth distinct key always
                    // misses.
                    if (feedCache.size >= 8) feedCache.clear()
                    feedCache[routeCacheKey] = CachedResponse(etag, responseBytes.decodeToString())
                }
            }
        } else {
            // Purge cached reads on write, then notify the owner that a mutation succeeded.
            clearResponseCache()
            // The callback runs only after a 2xx status. A failed mutation has already thrown
            // above and never reaches this point.
            onMutation?.invoke()
        }
        return RawResponse(resp.status, resp.headers, responseBytes)
    }

    /** HTTP methods that mutate server state — the cached feed is purged on a successful one of these. */
    fun isMutation(method: HttpMethod): Boolean =
        method == HttpMethod.Post || method == HttpMethod.Put || method == HttpMethod.Patch || method == HttpMethod.Delete

    private fun fileName(contentDisposition: String): String? {
        val raw = when {
            // The RFC 5987 `filename*` form is checked first, so it wins over a plain `filename`
            // when a header carries both. If percent-decoding fails, the raw text is kept.
            contentDisposition.contains("filename*=UTF-8''") ->
                contentDisposition.substringAfter("filename*=UTF-8''").substringBefore(";")
                    .let { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            contentDisposition.contains("filename=") ->
                contentDisposition.substringAfter("filename=").substringBefore(";")
            else -> null
        } ?: return null
        // Server-controlled: strip quotes, CR/LF and any leading path components.
        val safe = raw.trim().trim('"')
            .replace("\r", "_").replace("\n", "_")
            .substringAfterLast('/')
        // A name that is empty after trimming, or that ends in '/', yields null so the caller's
        // fallback name is used.
        return safe.ifEmpty { null }
    }
}

/**
 * Serialized as an object with a single driverCoords field.
 */
@Serializable
data class ReconcileBody(val driverCoords: CoordsBody)

/**
 * Internal, so this value is visible only within this module.
 */
internal const val RECONCILE_REQUIRED = "reconcile_required"

private val CREDENTIAL_ROUTES = setOf("/auth/login", "/auth/invite/preview", "/auth/invite/accept")
