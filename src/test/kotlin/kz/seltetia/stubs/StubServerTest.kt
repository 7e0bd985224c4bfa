package kz.seltetia.stubs

import io.ktor.http.HttpMethod
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.BootstrapResponse
import kz.seltetia.android.core.network.CurrentContext
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.LoginRequest
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderListResponse
import kz.seltetia.android.core.network.OrderSyncRequest
import kz.seltetia.android.core.network.OrderSyncResponse
import kz.seltetia.android.core.network.RefreshRequest
import kz.seltetia.android.core.network.TokenBundle
import kz.seltetia.android.pay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The app's own APIClient against the backend replacement, started in-process on a free loopback port. */
class StubServerTest {
    private val server = StubServer()
    private val device = DeviceBody(UUID.randomUUID().toString(), "Test device")

    @After fun stop() = server.stop()

    private val tokens = AccessTokenStore()
    private fun client(base: String = server.mobileBaseUrl) = APIClient(base, tokens)

    private suspend fun APIClient.signIn(login: String, password: String): TokenBundle =
        post<LoginRequest, TokenBundle>("/auth/login", LoginRequest(login, password, device))

    private suspend inline fun expectError(block: () -> Unit): ApiError {
        try { block() } catch (e: ApiError) { return e }
        fail("expected an ApiError"); throw AssertionError()
    }

    @Test fun everySeededLoginSignsIn() = runBlocking {
        for ((login, role) in listOf("owner" to "owner", "admin" to "admin")) {
            tokens.token = null
            val api = client()
            val bundle = api.signIn(login, "$login-pass-1")
            assertEquals(role, bundle.user.role)
            tokens.token = bundle.accessToken
            val me = api.get<CurrentContext>("/auth/me")
            assertEquals(bundle.user.id, me.user.id)
            assertEquals(bundle.user.tenantId, me.tenant.id)
        }
        val platform = client(server.platformBaseUrl)
        val session = platform.post<LoginRequest, JsonObject>("/auth/login", LoginRequest("operator", "operator-pass-1", device))
        assertEquals("operator", session["admin"]!!.jsonObject["login"]!!.jsonPrimitive.content)
    }

    @Test fun wrongPasswordGivesTheLoginError() = runBlocking {
        val error = expectError { client().signIn("owner", "wrong-password") }
        assertTrue(error is ApiError.Problem)
        assertEquals(401, (error as ApiError.Problem).problem.status)
    }

    @Test fun usedRefreshTokenIsRefused() = runBlocking {
        val api = client()
        val first = api.signIn("owner", "owner-pass-1")
        val second = api.post<RefreshRequest, TokenBundle>("/auth/refresh", RefreshRequest(first.refreshToken))
        assertEquals(first.user, second.user)
        assertTrue(second.refreshToken != first.refreshToken)
        assertEquals(ApiError.Unauthorized, expectError { api.post<RefreshRequest, TokenBundle>("/auth/refresh", RefreshRequest(first.refreshToken)) })
    }

    @Test fun bootstrapAgainWithItsEtagIsNotModified() = runBlocking {
        server.pay()
        val api = client()
        tokens.token = api.signIn("admin", "admin-pass-1").accessToken
        val first = api.perform(HttpMethod.Get, "/bootstrap", emptyMap(), null, null)
        val etag = first.headers["ETag"]!!
        assertTrue(api.json.decodeFromString(BootstrapResponse.serializer(), first.text()).catalog.classes.isNotEmpty())
        assertNull(api.getIfChanged<BootstrapResponse>("/bootstrap", etag))
    }

    @Test fun syncedOrderShowsInTheDayFeed() = runBlocking {
        server.pay()
        val api = client()
        val bundle = api.signIn("admin", "admin-pass-1")
        tokens.token = bundle.accessToken
        val now = Instant.now()
        val good = OrderInput(UUID.randomUUID().toString(), now, now, plate = "777ABC02", total = 5000, status = "paid")
        val bad = OrderInput(UUID.randomUUID().toString(), now, now, classId = "no-such-class")
        val result = api.post<OrderSyncRequest, OrderSyncResponse>("/orders/sync", OrderSyncRequest(listOf(good, bad, good)))
        assertEquals(listOf(good.clientUuid, good.clientUuid), result.accepted)
        assertEquals(listOf(bad.clientUuid), result.rejected.map { it.clientUuid })
        val day = kz.seltetia.android.core.model.BusinessDate.string(now)
        val feed = api.get<OrderListResponse>("/orders", mapOf("day" to day))
        assertEquals(listOf(good.clientUuid), feed.items.map { it.clientUuid })
    }
}
