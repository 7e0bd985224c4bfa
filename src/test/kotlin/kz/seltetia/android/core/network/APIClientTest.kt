/*
 * Runs APIClient over real HTTP against a JDK HttpServer on a free loopback port. Each test
 * registers a handler for one path and checks both what the client sent and how it turned the
 * reply into a value or an error. One test covers the single refresh-and-retry after a 401; the
 * other covers mapping an application/problem+json body to ApiError.Problem.
 */
package kz.seltetia.android.core.network

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpMethod
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** APIClient against a loopback server of the test's own. */
class APIClientTest {
    /**
     * Port 0 lets the system pick a free port; client() reads the bound port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    private fun client(tokens: AccessTokenStore) =
        APIClient("http://127.0.0.1:${server.address.port}/api/v1", tokens)

    private fun HttpExchange.reply(status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", type)
        // The declared length must match the bytes written, and those are UTF-8 bytes, which
        // outnumber the characters for Cyrillic text.
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Test
    fun unauthorizedRefreshesOnceAndRetriesWithTheSameRequestId() = runBlocking<Unit> {
        val seen = CopyOnWriteArrayList<Headers>()
        server.createContext("/api/v1/shifts/open") { ex ->
            seen += ex.requestHeaders
            if (ex.requestHeaders.getFirst("Authorization") == "Bearer old") {
                ex.reply(401, "application/problem+json", """{"code":"unauthorized","status":401}""")
            } else {
                ex.reply(200, "application/json", """{"id":"s1"}""")
            }
        }
        server.start()
        // The store starts with the token the handler refuses, and only the refresher below
        // replaces it.
        val tokens = AccessTokenStore().apply { token = "old" }
        var refreshes = 0
        val api = client(tokens)
        api.refresher = object : AccessTokenRefreshing {
            override suspend fun refreshAccessToken() {
                refreshes++
                tokens.token = "new"
            }
        }

        val created = api.send<CreatedResponse>(HttpMethod.Post, "/shifts/open", body = ShiftOpenBody(null))

        assertEquals("s1", created.id)
        assertEquals(1, refreshes)
        assertEquals(2, seen.size)
        assertEquals("Bearer new", seen[1].getFirst("Authorization"))
        // The retry reuses the first attempt's request id and idempotency key, so the server can
        // treat both attempts as one request.
        assertEquals(seen[0].getFirst("X-Request-Id"), seen[1].getFirst("X-Request-Id"))
        assertEquals(seen[0].getFirst("Idempotency-Key"), seen[1].getFirst("Idempotency-Key"))
    }

    @Test
    fun problemJsonBecomesApiErrorProblemWithItsDetail() = runBlocking<Unit> {
        server.createContext("/api/v1/shifts") {
            it.reply(409, "application/problem+json",
                """{"code":"shift_already_open","title":"Conflict","status":409,"detail":"Смена уже открыта","requestId":"r-1"}""")
        }
        server.start()

        val error = runCatching { client(AccessTokenStore()).get<MutationResponse>("/shifts") }.exceptionOrNull()

        assertTrue(error is ApiError.Problem)
        val problem = (error as ApiError.Problem).problem
        assertEquals("shift_already_open", problem.code)
        assertEquals(409, problem.status)
        assertEquals("r-1", problem.requestId)
        // The error's message is taken from the problem's detail, not its title.
        assertEquals("Смена уже открыта", error.message)
    }
}
