package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.model.matches
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.RefreshRequest
import kz.seltetia.android.core.network.SwitchLocationRequest
import kz.seltetia.android.core.network.TokenBundle

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var accessExpiresAt: Instant? = null
    private lateinit var tokenStore: SecureTokenStore
    private val accessTokens = AccessTokenStore()
    lateinit var api: APIClient
        private set
    private lateinit var refreshMutex: Mutex

    fun switchLocation(tenantId: String) {
        if (isBusy) return
        isBusy = true
        banner = null
        viewModelScope.launch {
            val bundle = try {
                // Pending work is attempted first; its failure does not block the switch.
                if (pendingCount > 0) runCatching { syncPending() }
                ensureFreshAccessToken()
                api.send<TokenBundle>(
                    HttpMethod.Post,
                    "/auth/switch",
                    body = SwitchLocationRequest(tenantId, device()),
                )
            } catch (t: Throwable) {
                // A failure here leaves the current phase and session unchanged.
                report(t)
                isBusy = false
                return@launch
            }
            try {
                // Saved before clearing, so the preserved refresh token belongs to the new
                // location.
                tokenStore.save(bundle.refreshToken)
                clearCredentials(preserveRefreshToken = true)
                phase = AppPhase.Launching
                activate(bundle)
            } catch (t: Throwable) {
                // Only Unauthorized discards the refresh token; other failures keep it so a
                // restore can be retried.
                if (t is ApiError.Unauthorized) {
                    clearCredentials()
                    phase = AppPhase.SignedOut
                } else {
                    clearCredentials(preserveRefreshToken = true)
                    phase = AppPhase.RestoreFailed(message(t))
                }
            } finally {
                isBusy = false
            }
        }
    }

    private suspend fun ensureFreshAccessToken() {
        // Refreshes when no expiry is known or less than 30 seconds remain; a token expiring 20
        // seconds from now is refreshed before use.
        if (accessExpiresAt?.isAfter(Instant.now().plusSeconds(30)) == true) return
        forceRefreshAccessToken()
    }

    private suspend fun forceRefreshAccessToken() {
        // Serializes refreshes so concurrent callers never send the same stored refresh token
        // twice.
        refreshMutex.withLock {
            val stored = tokenStore.read() ?: throw ApiError.Unauthorized
            val next = api.send<TokenBundle>(
                HttpMethod.Post,
                "/auth/refresh",
                body = RefreshRequest(stored),
            )
            // The refreshed session must belong to the same user and tenant
            val currentUser = user
            if (currentUser != null && (
                    !currentUser.id.matches(next.user.id) ||
                        !currentUser.tenantId.matches(next.user.tenantId)
                    )
            ) {
                throw ApiError.Unauthorized
            }
            // Runs only after the identity check, so a mismatched session never replaces the
            // stored token.
            tokenStore.save(next.refreshToken)
            accessTokens.token = next.accessToken
            accessExpiresAt = next.accessExpiresAt
        }
    }
}
