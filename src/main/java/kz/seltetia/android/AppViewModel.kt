package kz.seltetia.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kz.seltetia.android.core.model.AccessReason
import kz.seltetia.android.core.model.AppCapabilities
import kz.seltetia.android.core.model.AppPermissions
import kz.seltetia.android.core.model.AppUser
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.model.TazaSupport
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenRefreshing
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.Catalog
import kz.seltetia.android.core.network.CatalogVehicle
import kz.seltetia.android.core.network.Location
import kz.seltetia.android.core.network.OrderSyncEngine
import kz.seltetia.android.core.network.PendingReconcile
import kz.seltetia.android.core.notifications.PushSection
import kz.seltetia.android.core.persistence.ScopedStore
import kz.seltetia.android.core.persistence.TazaDatabase
import kz.seltetia.android.feature.locations.LocationsSupport
import kz.seltetia.android.feature.ops.ShiftReconcile
import kz.seltetia.android.feature.platform.PlatformModel

/** Application state + orchestration. */
class AppViewModel(
    application: Application,
    private val tokenStore: SecureTokenStore,
    private val accessTokens: AccessTokenStore,
    val api: APIClient,
    private val database: TazaDatabase,
    private val syncEngine: OrderSyncEngine,
) : AndroidViewModel(application) {
    private var accessExpiresAt: Instant? = null

    private var catalogEtag: String? = null

    private var isRestoringSession: Boolean = false

    var store: ScopedStore? = null
        private set

    private var syncInProgress: Boolean = false

    private var syncRetryJob: Job? = null

    var phase by mutableStateOf<AppPhase>(AppPhase.Launching); private set
    var user by mutableStateOf<AppUser?>(null); private set
    var tenantName by mutableStateOf("")
    var tenantCity by mutableStateOf<String?>(null)
    var reviewsUrl by mutableStateOf<String?>(null)
    var reviewsEnabled by mutableStateOf(true)
    var startedOn by mutableStateOf<String?>(null); private set
    /** Business-day cutoff hour. */
    var dayStart by mutableStateOf(0)

    /** Business "today" honoring [dayStart] — orders before the cutoff hour belong to the prior day. */
    val businessToday: LocalDate get() = BusinessDate.today(dayStart)
    var planName by mutableStateOf<String?>(null)
    var permissions by mutableStateOf(AppPermissions()); private set
    var canWrite by mutableStateOf(false)
    var canRead by mutableStateOf(false)
    var accessReason by mutableStateOf(AccessReason.expired)
    var dataPurgeAt by mutableStateOf<Instant?>(null); private set
    var trialDaysLeft by mutableStateOf<Int?>(null); private set
    var capabilities by mutableStateOf(AppCapabilities()); private set

    var catalog by mutableStateOf<Catalog?>(null); private set
    var catalogVersion by mutableStateOf<String?>(null); private set
    var isOnline by mutableStateOf(true); internal set
    var pendingCount by mutableStateOf(0); private set
    var needsFixCount by mutableStateOf(0); private set
    var isBusy by mutableStateOf(false); private set

    /** An invite awaiting sign-in. */
    var pendingInvite by mutableStateOf<String?>(null)

    var askedForNotifications by mutableStateOf(false)
    var requestedSection by mutableStateOf<PushSection?>(null)
    var banner by mutableStateOf<BannerMessage?>(null)

    /** The last surfaced failure, for root-level UI feedback. */
    var lastFailure by mutableStateOf<TazaSupport.Failure?>(null); private set
    var platform by mutableStateOf<PlatformModel?>(null); private set

    /** An open shift awaiting reconciliation. */
    var pendingReconcile by mutableStateOf<PendingReconcile?>(null); private set

    /** The tenant's locations, null until fetched. */
    var locations by mutableStateOf<List<Location>?>(null); private set
    var locationsSupport by mutableStateOf(LocationsSupport.UNKNOWN); private set

    /** The pending reconcile, if it blocks the current user's role. */
    val reconcileGate: PendingReconcile?
        get() = pendingReconcile?.takeIf { reconcile -> ShiftReconcile.blocks(user?.role, reconcile) }

    private var vehicleIndex: Map<String, CatalogVehicle> = emptyMap()

    internal var sessionGeneration: UUID = UUID.randomUUID()

    private val refreshMutex = Mutex()

    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(true)

        override fun onLost(network: Network) = update(false)

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // A network can stay connected while losing internet capability, so this path can
            // report offline without any onLost.
            update(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        }

        private fun update(online: Boolean) {
            // Network callbacks arrive on a system thread rather than the main thread, so each
            // update is handed to viewModelScope before it touches Compose state.
            viewModelScope.launch { onConnectivityChanged(online) }
        }
    }

    init {
        // A refresh requested by the API client is routed through forceRefreshAccessToken here, so
        // the token refresh logic is shared.
        api.refresher = object : AccessTokenRefreshing {
            override suspend fun refreshAccessToken() {
                forceRefreshAccessToken()
            }
        }
        // Any mutation sent through the API drops every cached response, not only the entries it
        // touched.
        api.onMutation = {
            invalidateAllCaches()
        }
        // The hook is not a suspend function, so the handler is launched in viewModelScope.
        api.onReconcileRequired = {
            viewModelScope.launch { onReconcileRequired() }
        }
        api.deviceId = deviceIdentifier(application)
        api.deviceName = deviceName()
        // Run this last, after the API hooks are installed.
        observeNetwork()
    }

    /**
     * This is declared after the init block, so it is still unassigned while init runs. The
     * lambdas there may reach it only once they are invoked later, never synchronously during
     * construction.
     */
    private val responseCache = LinkedHashMap<String, CacheEntry>()

    private fun observeNetwork() {
        // Seed the flag from the current network so it has a value even if registration below
        // fails or before the first callback arrives.
        isOnline = currentlyOnline()
        // Registration can fail (e.g. too many callbacks); connectivity tracking is best-effort.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
    }

    override fun onCleared() {
        // If registration failed in observeNetwork, unregistering throws. runCatching keeps that
        // from crashing teardown.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
    }

    private fun currentlyOnline(): Boolean {
        // No active network, or no capabilities for it, counts as offline.
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
