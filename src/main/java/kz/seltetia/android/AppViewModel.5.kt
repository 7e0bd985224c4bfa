package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.seltetia.android.core.model.AccessReason
import kz.seltetia.android.core.model.AppCapabilities
import kz.seltetia.android.core.model.AppPermissions
import kz.seltetia.android.core.model.AppUser
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.model.UserRole
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.CurrentContext
import kz.seltetia.android.core.network.PendingReconcileResponse
import kz.seltetia.android.core.network.TokenBundle
import kz.seltetia.android.core.network.scope
import kz.seltetia.android.core.persistence.ScopedStore
import kz.seltetia.android.core.persistence.TazaDatabase
import kz.seltetia.android.feature.home.DemoData

class AppViewModel(
    application: Application,
    private val tokenStore: SecureTokenStore,
    private val accessTokens: AccessTokenStore,
    private val api: APIClient,
    private val database: TazaDatabase,
) : AndroidViewModel(application) {

    private var accessExpiresAt: Instant? = null

    private var sessionGeneration: UUID? = null
    private var store: ScopedStore? = null

    private suspend fun activate(bundle: TokenBundle) {
        // A bundle without a scope is rejected before any token is saved.
        val identity = bundle.scope() ?: throw ApiError.InvalidResponse
        // Tokens are stored first because the /auth/me call below needs the access token.
        tokenStore.save(bundle.refreshToken)
        accessTokens.setToken(bundle.accessToken)
        accessExpiresAt = bundle.accessExpiresAt
        val context = api.get<CurrentContext>("/auth/me")
        // The identity returned by /auth/me must match the bundle's user and tenant.
        if (!context.user.id.equals(bundle.user.id, ignoreCase = true) ||
            !context.tenant.id.equals(bundle.user.tenantId, ignoreCase = true)
        ) {
            throw ApiError.Unauthorized
        }
        user = AppUser(
            id = identity.userId, tenantId = identity.tenantId, name = bundle.user.name,
            role = if (bundle.user.role == "owner") UserRole.owner else UserRole.admin,
        )
        store = ScopedStore(database, identity)
        // Each activation gets a fresh generation, even for the same user.
        sessionGeneration = UUID.randomUUID()
        recoverInterruptedSyncs()
        loadCachedCatalog()
        apply(context)
        refreshLocations()
        // Without billing read access the session stops at Locked, skipping push registration,
        // reconcile and sync.
        if (!canRead) { phase = AppPhase.Locked; return }
        phase = AppPhase.SignedIn
        registerPush()
        // The check launched from apply may run before phase is SignedIn and return early, so it
        // is repeated here.
        viewModelScope.launch { checkPendingReconcile() }
        updatePendingCount()
        reloadBootstrap()
        syncPending()
    }

    private fun apply(context: CurrentContext) {
        tenantName = context.tenant.name
        tenantCity = context.tenant.city
        reviewsUrl = context.tenant.reviewsUrl
        reviewsEnabled = context.tenant.reviewsEnabled
        startedOn = context.tenant.startedOn
        // The value is clamped to 0..1439, one less than 24 × 60, so 1500 becomes 1439 and -10
        // becomes 0.
        dayStart = context.tenant.dayStart.coerceIn(0, 1439)
        planName = context.tenant.plan
        permissions = AppPermissions(
            context.permissions.canSeeFinance, context.permissions.canManageStaff,
            context.permissions.canExport,
        )
        canWrite = context.billing.canWrite
        canRead = context.billing.canRead
        accessReason = AccessReason.of(context.billing.reason)
        dataPurgeAt = context.billing.dataPurgeAt
        trialDaysLeft = context.billing.trialDaysLeft
        capabilities = AppCapabilities(
            context.capabilities.photoRecognition, context.capabilities.speechRecognition,
            context.capabilities.accountDeletion,
        )
        if (isOwner) pendingReconcile = null
        else viewModelScope.launch { checkPendingReconcile() }
    }

    /** Asks the backend for a staff member's pending shift reconcile. Best-effort: a failure
     *  keeps the last known value. */
    suspend fun checkPendingReconcile() {
        val current = user ?: return
        if (current.role == UserRole.owner || DemoData.isEnabled()) {
            pendingReconcile = null
            return
        }
        if (phase !is AppPhase.SignedIn) return
        try {
            ensureFreshAccessToken()
            val response = api.get<PendingReconcileResponse>("/shifts/reconcile")
            // The user may have changed while the request was in flight, so the result is kept
            // only if the signed-in scope is still the same.
            if (user?.scope == current.scope) pendingReconcile = response.pending
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // Keep the last known pending reconcile.
        }
    }

}
