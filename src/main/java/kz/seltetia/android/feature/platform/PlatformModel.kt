/*
 * Holds the platform admin session. The phase and busy flag are Compose state for the UI. The
 * refresh token is kept in SecureTokenStore and the access token in an in-memory AccessTokenStore
 * that APIClient reads. restore is meant to run first, while phase is Checking, and trades the
 * stored refresh token for a session; signIn gets one from credentials instead. Both paths, and
 * the client's own refresher, store tokens through adopt, while forget clears both tokens and the
 * response cache and locks the phase.
 */
package kz.seltetia.android.feature.platform

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenRefreshing
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.MutationResponse

class PlatformModel(
    baseUrl: String,
    private val tokenStore: SecureTokenStore,
    private val deviceId: String,
    private val onSignedOut: () -> Unit = {},
) {
    var phase by mutableStateOf<PlatformPhase>(PlatformPhase.Checking)
        private set
    var isBusy by mutableStateOf(false)
        private set

    private val accessTokens = AccessTokenStore()

    // Keeps concurrent refresh-token exchanges from running at the same time.
    private val refreshMutex = Mutex()

    // APIClient calls this refresher to renew the access token; it passes no token, so refresh
    // reads the stored one.
    val api = APIClient(baseUrl, accessTokens).also { client ->
        client.refresher = object : AccessTokenRefreshing {
            override suspend fun refreshAccessToken() {
                refresh()
            }
        }
        client.deviceId = device.id
        client.deviceName = device.name
    }

    suspend fun restore(): Boolean {
        // Only the first call does any work; later calls just report whether the session is signed
        // in.
        if (phase !is PlatformPhase.Checking) return phase is PlatformPhase.SignedIn
        val storedToken = tokenStore.read()
        if (storedToken.isNullOrEmpty()) {
            phase = PlatformPhase.Locked
            return false
        }

        return try {
            val session = refresh(storedToken)
            phase = PlatformPhase.SignedIn(session.admin)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            forget()
            false
        }
    }

    suspend fun signIn(login: String, password: String) {
        isBusy = true
        try {
            val body = PlatformLoginBody(login = login, password = password, device = device)
            val session = api.post<PlatformLoginBody, PlatformTokenBundle>("/auth/login", body)
            adopt(session)
            phase = PlatformPhase.SignedIn(session.admin)
        } finally {
            isBusy = false
        }
    }

    suspend fun signOut() {
        isBusy = true
        // Server-side failures are ignored, so local sign-out happens even when the server cannot
        // be reached.
        runCatching { api.delete<MutationResponse>("/devices/${device.id}") }
        runCatching { api.post<MutationResponse>("/auth/logout") }
        forget()
        isBusy = false
    }

    fun forget() {
        tokenStore.clear()
        accessTokens.token = null
        api.clearResponseCache()
        phase = PlatformPhase.Locked
        onSignedOut()
    }

    fun message(error: Throwable): String? {
        if (error is CancellationException || error is ApiError.Cancelled) return null
        // Reporting an Unauthorized error also signs out as a side effect, through forget.
        if (error is ApiError.Unauthorized) {
            forget()
            return "Платформенная сессия истекла. Войдите снова."
        }
        return error.message?.takeIf { it.isNotEmpty() }
            ?: "Не удалось связаться с сервером. Повторите ещё раз."
    }

    // The mutex makes refreshes run one after another. adopt saves the new refresh token inside
    // the lock, so the next caller reads the updated token rather than the one already used.
    private suspend fun refresh(token: String? = null): PlatformTokenBundle = refreshMutex.withLock {
        val currentToken = token ?: tokenStore.read() ?: throw ApiError.Unauthorized
        api.post<PlatformRefreshBody, PlatformTokenBundle>(
            "/auth/refresh",
            PlatformRefreshBody(refreshToken = currentToken),
        ).also(::adopt)
    }

    // The refresh token is persisted, while the access token is held only in memory.
    private fun adopt(bundle: PlatformTokenBundle) {
        tokenStore.save(bundle.refreshToken)
        accessTokens.token = bundle.accessToken
    }

    private val device: PlatformDevice
        get() {
            val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            // For example, manufacturer "acme" becomes "Acme", and model "X1" gives the name "Acme
            // X1". Model "ACME X1" is kept as it is, to avoid repeating the brand.
            val name = if (Build.MODEL.startsWith(manufacturer, ignoreCase = true)) {
                Build.MODEL
            } else {
                "$manufacturer ${Build.MODEL}"
            }
            return PlatformDevice(id = deviceId, name = name)
        }

    // For example, "a/b/mobile/" is trimmed to "a/b/mobile", cut to "a/b", and returned as
    // "a/b/platform".
    companion object {
        // Replaces the last path segment of the mobile API base URL with "/platform".
        fun platformBaseUrl(mobileBaseUrl: String): String =
            "${mobileBaseUrl.trimEnd('/').substringBeforeLast('/')}/platform"
    }
}
