/*
 * Runs the session lifecycle behind a Compose UI. It restores or creates a tenant session through
 * the auth endpoints, falls back to a platform account when tenant credentials are rejected, and
 * then loads the tenant context, catalog, locations and push registration. Observable state fields
 * carry the phase, billing flags, permissions, catalog and queue counts for the UI to read. Orders
 * go into a per-account ScopedStore first and are then sent in batches through OrderSyncEngine,
 * with delayed retries. Async work captures sessionGeneration and the user scope before it starts
 * and checks them again afterwards, so results from a cleared or switched session are thrown away.
 */
package kz.seltetia.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import java.time.Instant
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kz.seltetia.android.core.model.AccessReason
import kz.seltetia.android.core.model.AppCapabilities
import kz.seltetia.android.core.model.AppPermissions
import kz.seltetia.android.core.model.AppUser
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.QueueRetryPolicy
import kz.seltetia.android.core.model.QueueState
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.model.TazaPlate
import kz.seltetia.android.core.model.TazaSupport
import kz.seltetia.android.core.model.UserRole
import kz.seltetia.android.core.model.matches
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AcceptInviteRequest
import kz.seltetia.android.core.network.AccessTokenRefreshing
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.BootstrapResponse
import kz.seltetia.android.core.network.CashByMethod
import kz.seltetia.android.core.network.Catalog
import kz.seltetia.android.core.network.CatalogVehicle
import kz.seltetia.android.core.network.CurrentContext
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.FeedOrder
import kz.seltetia.android.core.network.InvitePreview
import kz.seltetia.android.core.network.InvitePreviewRequest
import kz.seltetia.android.core.network.Location
import kz.seltetia.android.core.network.LocationsResponse
import kz.seltetia.android.core.network.LoginRequest
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderListResponse
import kz.seltetia.android.core.network.OrderSyncEngine
import kz.seltetia.android.core.network.PendingReconcile
import kz.seltetia.android.core.network.PendingReconcileResponse
import kz.seltetia.android.core.network.PushDeviceBody
import kz.seltetia.android.core.network.RefreshRequest
import kz.seltetia.android.core.network.ShiftReconcileBody
import kz.seltetia.android.core.network.SwitchLocationRequest
import kz.seltetia.android.core.network.TokenBundle
import kz.seltetia.android.core.network.scope
import kz.seltetia.android.core.notifications.PushSection
import kz.seltetia.android.core.notifications.TazaPush
import kz.seltetia.android.core.persistence.QueuedOrderRecord
import kz.seltetia.android.core.persistence.ScopedStore
import kz.seltetia.android.core.persistence.TazaDatabase
import kz.seltetia.android.feature.home.DemoData
import kz.seltetia.android.feature.locations.LocationsSupport
import kz.seltetia.android.feature.locations.TazaLocations
import kz.seltetia.android.feature.ops.ShiftReconcile
import kz.seltetia.android.feature.platform.PlatformModel

/**
 * Application state + orchestration. Связывает UI с сессией, кэшем и офлайн-очередью.
 *
 * Application-scoped state holder that owns authentication and session
 * lifecycle. It holds the auth phase with the shift-reconcile gate and the current
 * context, and exposes them to the Compose UI.
 */
@Stable
class AppViewModel(
    application: Application,
    /** Holds the stored refresh token used to restore a session */
    private val tokenStore: SecureTokenStore,
    private val accessTokens: AccessTokenStore,
    val api: APIClient,
    private val database: TazaDatabase,
    private val syncEngine: OrderSyncEngine,
) : AndroidViewModel(application) {
    /**
     * Expiry of the current access token, set by activate and forceRefreshAccessToken.
     * ensureFreshAccessToken compares it with now plus 30 seconds, and a null value always forces
     * a refresh.
     */
    private var accessExpiresAt: Instant? = null

    /**
     * ETag of the installed catalog. reloadBootstrap sends it as conditionalEtag so that an
     * unchanged catalog can answer 304; clearCredentials resets it to null, which makes the next
     * bootstrap unconditional.
     */
    private var catalogEtag: String? = null

    /** Whether a session restore is currently running, preventing overlapping attempts */
    private var isRestoringSession: Boolean = false

    /**
     * Per-account persistence for the order queue, the feed and the catalog. It is built from the
     * user's scope in activate or applyDemoSession and set to null by clearCredentials. Methods
     * that need it either return early or throw Unauthorized while it is null.
     */
    var store: ScopedStore? = null
        private set

    /**
     * Makes syncPending non-reentrant: a call that arrives while a sync is running returns at
     * once, so the same batch cannot be sent twice in parallel. It is reset only in syncPending's
     * finally block.
     */
    private var syncInProgress: Boolean = false

    /**
     * The single delayed sync retry. scheduleSyncRetry cancels the previous job before it launches
     * a new one, and clearCredentials cancels it so a retry never fires into a later session.
     */
    private var syncRetryJob: Job? = null

    val isDemoMode = DemoData.isEnabled

    /**
     * Selects the root screen. Only this class writes it, moving between Launching, SignedOut,
     * SignedIn, Locked, Platform and RestoreFailed; most methods below check it first and do
     * nothing outside SignedIn.
     */
    var phase by mutableStateOf<AppPhase>(AppPhase.Launching); private set
    var user by mutableStateOf<AppUser?>(null); private set
    /**
     * Tenant profile fields copied from CurrentContext by apply and reset by clearCredentials.
     * tenantName is blank while signed out, and both supportUri variants pass a blank name on as
     * null.
     */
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
    /**
     * Finance, staff and export flags from the context. The seesFinance, managesStaff and
     * canExport getters OR each flag with isOwner, so an owner gets all three even when the server
     * sends false.
     */
    var permissions by mutableStateOf(AppPermissions()); private set
    /**
     * Billing flags from the context. When canRead is false, activate ends in Locked instead of
     * SignedIn, and refreshContext moves between the two phases whenever the flag changes.
     */
    var canWrite by mutableStateOf(false)
    var canRead by mutableStateOf(false)
    /**
     * Parsed from the billing reason by AccessReason.of, and set back to expired whenever
     * credentials are cleared.
     */
    var accessReason by mutableStateOf(AccessReason.expired)
    var dataPurgeAt by mutableStateOf<Instant?>(null); private set
    var trialDaysLeft by mutableStateOf<Int?>(null); private set
    /**
     * Feature switches for photo recognition, speech recognition and account deletion, copied from
     * the context by apply.
     */
    var capabilities by mutableStateOf(AppCapabilities()); private set

    /**
     * Written only by installCatalog, from a bootstrap response or from the stored copy. In both
     * cases the catalog must first pass belongsToCurrentScope for the signed-in user and tenant.
     */
    var catalog by mutableStateOf<Catalog?>(null); private set
    var catalogVersion by mutableStateOf<String?>(null); private set
    /**
     * Seeded by observeNetwork, then updated from the network callback through networkUpdateSync.
     * The setter is internal so that helper can write it.
     */
    var isOnline by mutableStateOf(true); internal set
    /**
     * Computed by updatePendingCount as the records not yet SYNCED, minus those counted in
     * needsFixCount.
     */
    var pendingCount by mutableStateOf(0); private set
    /**
     * FAILED queue records that have no scheduled retry time. These are waiting for the user to
     * call retry or deleteQueuedOrder.
     */
    var needsFixCount by mutableStateOf(0); private set
    /**
     * Guard for login, performAuth and switchLocation, which each return at once while it is true.
     * logout and logoutPlatform set it without checking it first.
     */
    var isBusy by mutableStateOf(false); private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Starts as a Russian demo-mode notice when DemoData is enabled and as null otherwise.
     */
    var refreshError by mutableStateOf<String?>(
        if (DemoData.isEnabled) {
            "Тестовый режим: API не вызывается, звонки и закрытие смены выключены."
        } else {
            null
        }
    )
        private set
    var syncRetryAt by mutableStateOf<Long?>(null)
        private set
    /**
     * Starts with a fixed demo value when demo mode is on, and null otherwise.
     */
    var lastSyncedAt by mutableStateOf<Long?>(if (DemoData.isEnabled) 1_777_160_425_000 else null)
        private set

    /** An invite awaiting sign-in. */
    var pendingInvite by mutableStateOf<String?>(null)

    var askedForNotifications by mutableStateOf(false)
    var requestedSection by mutableStateOf<PushSection?>(null)
    /**
     * The single root message. show and report replace it, dismissBanner clears it, and login,
     * performAuth and switchLocation clear it before they start.
     */
    var banner by mutableStateOf<BannerMessage?>(null)

    /** The last surfaced failure, for root-level UI feedback. */
    var lastFailure by mutableStateOf<TazaSupport.Failure?>(null); private set
    /**
     * The platform-account model. It is set only after signInAsPlatform or restorePlatformSession
     * succeeds, and its onSignedOut callback clears it and returns the phase to SignedOut.
     */
    var platform by mutableStateOf<PlatformModel?>(null); private set

    /** An open shift awaiting reconciliation. */
    var pendingReconcile by mutableStateOf<PendingReconcile?>(null); private set

    /** The tenant's locations, null until fetched. */
    var locations by mutableStateOf<List<Location>?>(null); private set
    /**
     * Starts as UNKNOWN. It becomes SUPPORTED after a successful load, or takes whatever
     * TazaLocations.supportAfter returns for a failure. refreshLocations stops calling the server
     * once it is UNSUPPORTED.
     */
    var locationsSupport by mutableStateOf(LocationsSupport.UNKNOWN); private set

    /** The pending reconcile, if it blocks the current user's role. */
    val reconcileGate: PendingReconcile?
        get() = pendingReconcile?.takeIf { reconcile -> ShiftReconcile.blocks(user?.role, reconcile) }

    /**
     * Maps each normalized plate to its vehicle so that vehicle() does not scan the catalog.
     * installCatalog rebuilds it; when two vehicles normalize to the same plate, associateBy keeps
     * the later one.
     */
    private var vehicleIndex: Map<String, CatalogVehicle> = emptyMap()

    // Replaced on every credential wipe; binds async results to the session that started them.
    internal var sessionGeneration: UUID = UUID.randomUUID()

    /**
     * Serializes forceRefreshAccessToken, including calls made through the API client's refresher
     * hook. Each waiting caller still runs its own refresh after it gets the lock, because nothing
     * inside the lock checks whether another caller has already refreshed.
     */
    private val refreshMutex = Mutex()

    /**
     * Comes from the Application context, which outlives this view model, so the callback can be
     * unregistered in onCleared.
     */
    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Each event launches onConnectivityChanged on viewModelScope. onAvailable reports true,
     * onLost reports false, and a capability change reports whether the network now has
     * NET_CAPABILITY_INTERNET.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(true)

        override fun onLost(network: Network) = update(false)

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            update(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        }

        private fun update(online: Boolean) {
            viewModelScope.launch { onConnectivityChanged(online) }
        }
    }

    /**
     * Wires the API client's hooks back into this model: a refresher that runs
     * forceRefreshAccessToken, a mutation hook that empties this class's response cache, and a
     * reconcile hook. It also sets the persistent device id and the device name before any request
     * can carry them, then starts network observation.
     */
    init {
        api.refresher = object : AccessTokenRefreshing {
            override suspend fun refreshAccessToken() {
                forceRefreshAccessToken()
            }
        }
        api.onMutation = {
            invalidateAllCaches()
        }
        api.onReconcileRequired = {
            viewModelScope.launch { onReconcileRequired() }
        }
        api.deviceId = deviceIdentifier(application)
        api.deviceName = deviceName()
        observeNetwork()
    }

    /**
     * This is declared after the init block, so it is still unassigned while init runs. The
     * lambdas there may reach it only once they are invoked later, never synchronously during
     * construction.
     *
     * Timestamp-expiring response cache, keeping repeat visits instant without going stale.
     */
    private val responseCache = LinkedHashMap<String, CacheEntry>()

    /**
     * Reads isOnline synchronously from the active network, because the callback delivers its
     * first event only later.
     */
    private fun observeNetwork() {
        isOnline = currentlyOnline()
        // Registration can fail (e.g. too many callbacks); connectivity tracking is best-effort.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
    }

    /**
     * The runCatching also covers the case where registration failed, since unregistering a
     * callback that was never registered throws.
     */
    override fun onCleared() {
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
    }

    /**
     * Returns false when there is no active network or no capabilities for it. Only
     * NET_CAPABILITY_INTERNET is checked, not whether the connection has been validated.
     */
    private fun currentlyOnline(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** The network callback's updates; the body lives in [networkUpdateSync]. */
    private suspend fun onConnectivityChanged(online: Boolean) = networkUpdateSync(this, online)

    /** The API client's reconcile_required hook. */
    private suspend fun onReconcileRequired() = pendingReconcileCheck(this)

    /** Records the failure, signs out on Unauthorized and returns the user-facing message, or null for cancellations */
    fun handle(error: Throwable): String? {
        // Cancellations return null before lastFailure is written, so a cancelled request never
        // replaces the last real failure. For Unauthorized it launches signOutLocally, which does
        // nothing unless the phase is SignedIn.
        if (isCancellation(error)) return null
        lastFailure = failure(error)
        if (error is ApiError.Unauthorized) viewModelScope.launch { signOutLocally() }
        return message(error)
    }

    /**
     * Gives each ApiError kind a fixed code. A Problem keeps the server's code and request id, and
     * an empty id becomes null. Any other Throwable uses its class simple name, so an
     * IllegalStateException is recorded as "IllegalStateException".
     */
    private fun failure(error: Throwable): TazaSupport.Failure {
        return when (error) {
            is ApiError.Problem -> TazaSupport.Failure(error.problem.code, error.problem.requestId.ifEmpty { null })
            is ApiError.Offline -> TazaSupport.Failure("offline")
            is ApiError.Unauthorized -> TazaSupport.Failure("unauthorized")
            is ApiError.InvalidResponse -> TazaSupport.Failure("invalid_response")
            is ApiError.Transport -> TazaSupport.Failure("transport")
            is ApiError.Cancelled -> TazaSupport.Failure("cancelled")
            else -> TazaSupport.Failure(error::class.java.simpleName)
        }
    }

    /** Support link carrying the last failure, the tenant and the app version */
    val supportUri: Uri get() {
        // Builds the support link from lastFailure, which is null until handle records something.
        // The tenant id is null while no user is signed in.
        return TazaSupport.whatsAppUri(
            lastFailure,
            tenantName.takeIf { it.isNotBlank() },
            user?.tenantId?.toString(),
            getAppVersion(),
        )
    }

    /** General-topic variant for support entry points that do not assume failure */
    fun supportUri(topic: TazaSupport.Topic): Uri = TazaSupport.whatsAppUri(
        topic,
        tenantName.takeIf { it.isNotBlank() },
        user?.tenantId?.toString(),
        getAppVersion(),
    )

    /**
     * Formats the version as "name (code)", so name N with code 42 gives "N (42)". It reads
     * longVersionCode on API 28 and later and the int versionCode below that; any failure in the
     * package lookup yields null.
     */
    private fun getAppVersion(): String? = runCatching {
        val ctx = getApplication<Application>()
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        "${info.versionName} ($code)"
    }.getOrNull()

    /** Cancellations are not failures and are never reported */
    fun isCancellation(error: Throwable): Boolean =
        error is CancellationException || error is ApiError.Cancelled

    /**
     * Cancelled maps to an empty string, which report treats as nothing to show. Every other error
     * uses its own message, or a Russian retry prompt when the message is null.
     */
    fun message(error: Throwable): String = when (error) {
        is ApiError.Cancelled -> ""
        is ApiError -> error.message ?: "Не удалось связаться с сервером. Повторите ещё раз."
        else -> error.message ?: "Не удалось связаться с сервером. Повторите ещё раз."
    }

    /**
     * Shows a banner only when handle returns a non-empty text, so cancellations leave the current
     * banner untouched.
     */
    fun report(error: Throwable, tone: BannerTone = BannerTone.ERROR) {
        val text = handle(error) ?: return
        if (text.isEmpty()) return
        banner = BannerMessage(text, tone)
    }

    fun show(text: String, tone: BannerTone = BannerTone.SUCCESS) { banner = BannerMessage(text, tone) }

    fun dismissBanner() { banner = null }

    /**
     * An entry counts as stale when its age is greater than maxAgeMillis. For example, an entry
     * saved at 1,000 ms and read at 121,500 ms has age 120,500, over the 120,000 default, so null
     * is returned. Stale entries are not removed here; they stay until they are overwritten,
     * evicted or cleared.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> cachedResponse(key: String, maxAgeMillis: Long = 120_000L): T? {
        val entry = responseCache[key] ?: return null
        if (System.currentTimeMillis() - entry.savedAt > maxAgeMillis) return null
        return entry.value as? T
    }

    fun cacheResponse(key: String, value: Any) {
        // Holds at most 24 entries. Adding a new key while full removes the first key in iteration
        // order, which is the oldest inserted key in this insertion-ordered map. Overwriting an
        // existing key keeps its original position, so a refreshed key can still be evicted first.
        if (key !in responseCache && responseCache.size >= 24) {
            responseCache.keys.firstOrNull()?.let { responseCache.remove(it) }
        }
        responseCache[key] = CacheEntry(value, System.currentTimeMillis())
    }

    /**
     * Runs from api.onMutation after each write, so screens do not reuse reads taken before the
     * change.
     */
    fun invalidateAllCaches() { responseCache.clear() }

    /** Revives the last loaded data instantly after returning to a screen */
    fun <T> primed(key: String, current: kz.seltetia.android.core.designsystem.Loadable<T>): kz.seltetia.android.core.designsystem.Loadable<T> {
        // A cached value wins. Otherwise a state without a value becomes Loading, and a state that
        // already holds a value is returned unchanged so the screen keeps showing it.
        val cached: T? = cachedResponse(key)
        return when {
            cached != null -> kz.seltetia.android.core.designsystem.Loadable.Loaded(cached)
            current.valueOrNull == null -> kz.seltetia.android.core.designsystem.Loadable.Loading
            else -> current
        }
    }

    // MARK: - Workspace permissions

    val isOwner: Boolean get() = user?.role == UserRole.owner
    /**
     * These getters read the latest permissions each time, so they follow apply and
     * clearCredentials without any caching.
     */
    val seesFinance: Boolean get() = isOwner || permissions.canSeeFinance
    val managesStaff: Boolean get() = isOwner || permissions.canManageStaff
    val canExport: Boolean get() = isOwner || permissions.canExport

    // MARK: - Session

    /**
     * Performs restoration once at launch. Demo mode branches first, before any
     * stored token is read.
     */
    fun restoreSession() {
        // Only RestoreFailed and the launch phase allow restoring again; a live session (signed in,
        // locked or platform) or the sign-in screen blocks a rerun.
        if (isRestoringSession || (phase !is AppPhase.Launching && phase !is AppPhase.RestoreFailed)) return
        // Set before the coroutine is launched, so a second call made before it starts is rejected
        // too.
        isRestoringSession = true
        viewModelScope.launch {
            try {
                if (DemoData.isEnabled) {
                    applyDemoSession()
                    return@launch
                }
                val refreshToken = tokenStore.read()
                // With no tenant refresh token, a stored platform session is tried first; the
                // phase becomes SignedOut only when that also fails.
                if (refreshToken == null) {
                    if (!restorePlatformSession()) {
                        phase = AppPhase.SignedOut
                    }
                    return@launch
                }
                // Validate the stored refresh token through the server before activating the session
                val body = api.json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
                val text = api.sendText(HttpMethod.Post, "/auth/refresh", emptyMap(), body = body)
                // Any failure inside activate, including its identity check, also lands in the
                // catch below.
                activate(api.json.decodeFromString(TokenBundle.serializer(), text))
            } catch (error: Throwable) {
                // An Unauthorized result, whether from the refresh call or from activate's
                // identity check, also deletes the stored refresh token.
                if (error is ApiError.Unauthorized) {
                    clearCredentials()
                    phase = AppPhase.SignedOut
                } else {
                    // Other failures keep the refresh token and report a restore failure instead of signing out
                    clearCredentials(preserveRefreshToken = true)
                    phase = AppPhase.RestoreFailed(message(error))
                }
            } finally {
                // Runs even when the coroutine is cancelled, so restoring is possible again
                // afterwards.
                isRestoringSession = false
            }
        }
    }

    /**
     * The login is trimmed and the password is sent exactly as typed.
     */
    fun login(login: String, password: String) {
        if (isBusy) return
        isBusy = true
        banner = null
        viewModelScope.launch {
            try {
                // The inner try handles failures. The outer finally clears isBusy on every path,
                // including the early returns after a cancellation or a platform sign-in.
                try {
                    val request = LoginRequest(login.trim(), password, device())
                    val json = api.json
                    val response =
                        api.sendText(
                            HttpMethod.Post,
                            "/auth/login",
                            emptyMap(),
                            json.encodeToString(LoginRequest.serializer(), request),
                        )
                    activate(json.decodeFromString(TokenBundle.serializer(), response))
                } catch (error: Throwable) {
                    // A cancelled attempt returns without touching credentials, the banner or the
                    // phase.
                    if (isCancellation(error)) return@launch
                    // A thrown Unauthorized and a Problem carrying status 401 are treated the same
                    // way.
                    val unauthorized =
                        error is ApiError.Unauthorized ||
                            (error is ApiError.Problem && error.problem.status == HttpStatusCode.Unauthorized.value)
                    // Credentials rejected by the tenant login may belong to a platform account.
                    if (unauthorized && signInAsPlatform(login.trim(), password)) return@launch
                    // Reached when the tenant login fails and the platform fallback is skipped or
                    // fails; the shown text comes from loginMessage.
                    clearCredentials()
                    banner = BannerMessage(loginMessage(error), BannerTone.ERROR)
                    phase = AppPhase.SignedOut
                }
            } finally {
                isBusy = false
            }
        }
    }

    /**
     * Builds a fresh PlatformModel for each attempt, and the phase becomes Platform only after
     * signIn succeeds. A cancellation is rethrown so the coroutine stops; any other failure
     * returns false, so login shows the tenant error instead.
     */
    private suspend fun signInAsPlatform(login: String, password: String): Boolean {
        val model = newPlatformModel()
        return try {
            model.signIn(login, password)
            platform = model
            phase = AppPhase.Platform
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * When restore returns false, platform stays null. Exceptions thrown by restore propagate into
     * restoreSession's catch.
     */
    private suspend fun restorePlatformSession(): Boolean {
        val model = newPlatformModel()
        if (!model.restore()) return false
        platform = model
        phase = AppPhase.Platform
        return true
    }

    /**
     * Derives the platform base URL from the tenant API base. It uses its own secure-store key, so
     * platform and tenant refresh tokens are stored apart, while the device id is shared.
     */
    private fun newPlatformModel(): PlatformModel =
        PlatformModel(
            baseUrl = PlatformModel.platformBaseUrl(api.baseUrl),
            tokenStore = SecureTokenStore(getApplication(), "platform-refresh-token"),
            deviceId = api.deviceId,
            onSignedOut = { platform = null; phase = AppPhase.SignedOut },
        )

    /**
     * Waits for the platform model's signOut to finish before it drops the model and returns to
     * SignedOut.
     */
    fun logoutPlatform() {
        isBusy = true
        viewModelScope.launch {
            platform?.signOut()
            platform = null
            phase = AppPhase.SignedOut
            isBusy = false
        }
    }

    /**
     * Trims the invite. Errors go to the caller instead of through handle.
     */
    suspend fun previewInvite(invite: String): InvitePreview {
        val request = InvitePreviewRequest(invite.trim())
        val json = api.json
        val response =
            api.sendText(
                HttpMethod.Post,
                "/auth/invite/preview",
                emptyMap(),
                json.encodeToString(InvitePreviewRequest.serializer(), request),
            )
        return json.decodeFromString(InvitePreview.serializer(), response)
    }

    /**
     * Builds an owner session with full permissions from DemoData, without any network call. When
     * DemoData.session() is null nothing changes and the phase stays Launching; UUID.fromString
     * throws on a malformed id.
     */
    private fun applyDemoSession() {
        val demo = DemoData.session() ?: return
        val user =
            AppUser(
                id = UUID.fromString(demo.userId),
                tenantId = UUID.fromString(demo.tenantId),
                name = demo.userName,
                role = UserRole.owner,
            )
        this.user = user
        store = ScopedStore(database, user.scope)
        tenantName = demo.tenantName
        tenantCity = demo.city
        planName = demo.plan
        permissions = AppPermissions(canSeeFinance = true, canManageStaff = true, canExport = true)
        canWrite = true
        isOnline = true
        sessionGeneration = UUID.randomUUID()
        phase = AppPhase.SignedIn
    }

    /**
     * The path must have exactly two non-empty segments: "join", then a token that contains a dot
     * and is longer than 32 characters. For example, "/join/abc" fails both the dot check and the
     * length check, so the link is ignored without any message.
     */
    fun receiveInviteLink(url: Uri) {
        val components = url.path
            ?.split("/")
            ?.filter { it.isNotEmpty() }
            .orEmpty()

        if (
            components.size != 2 ||
            components[0] != "join" ||
            !components[1].contains(".") ||
            components[1].length <= 32
        ) {
            return
        }

        // While signed in, the invite is not stored; only a warning banner is shown.
        if (phase is AppPhase.SignedIn) {
            banner = BannerMessage(
                text = "Чтобы принять приглашение, сначала выйдите из аккаунта.",
                tone = BannerTone.WARNING,
            )
            return
        }

        // Stores the invite for the sign-in screen and moves any other phase to SignedOut. This
        // does not clear the stored credentials.
        pendingInvite = components[1]
        if (phase !is AppPhase.SignedOut) {
            phase = AppPhase.SignedOut
        }
    }

    /**
     * Goes through performAuth, so it shares the busy guard and the failure handling. The invite
     * and the login are trimmed, and the password is sent as typed.
     */
    fun acceptInvite(invite: String, login: String, password: String) {
        performAuth {
            api.send<TokenBundle>(
                method = HttpMethod.Post,
                path = "/auth/invite/accept",
                body = AcceptInviteRequest(
                    invite = invite.trim(),
                    login = login.trim(),
                    password = password,
                    device = device(),
                ),
            )
        }
    }

    // Runs the sign-in request and activates the returned session; any failure
    // drops stored credentials and returns to the signed-out screen.
    private fun performAuth(operation: suspend () -> TokenBundle) {
        // Returns without launching anything while another auth action holds isBusy.
        if (isBusy) return
        isBusy = true
        banner = null
        viewModelScope.launch {
            try {
                activate(operation())
            } catch (error: Throwable) {
                clearCredentials()
                banner = BannerMessage(
                    text = authMessage(error),
                    tone = BannerTone.ERROR,
                )
                phase = AppPhase.SignedOut
            } finally {
                isBusy = false
            }
        }
    }

    /**
     * Unauthorized and 401 map to the wrong-credentials text, 429 to a try-later text and 400 to a
     * check-input text. Any other status, such as a Problem with 500, falls through to message.
     */
    private fun loginMessage(error: Throwable): String {
        val status = when (error) {
            is ApiError.Problem -> error.problem.status
            is ApiError.Unauthorized -> HttpStatusCode.Unauthorized.value
            else -> null
        }

        return when (status) {
            HttpStatusCode.Unauthorized.value -> "Неверный логин или пароль."
            HttpStatusCode.TooManyRequests.value -> "Слишком много попыток. Попробуйте позже."
            HttpStatusCode.BadRequest.value -> "Проверьте логин и пароль."
            else -> message(error)
        }
    }

    /**
     * 429 is checked first. Any other Problem shows the server's detail, or the wrong-credentials
     * fallback when the detail is blank.
     */
    private fun authMessage(error: Throwable): String {
        if (error is ApiError.Problem && error.problem.status == HttpStatusCode.TooManyRequests.value) {
            return "Слишком много попыток. Попробуйте позже."
        }
        val fallback = "Неверный логин или пароль."
        return when (error) {
            is ApiError.Problem -> error.problem.detail.ifBlank { fallback }
            is ApiError.Unauthorized -> fallback
            else -> message(error)
        }
    }

    /**
     * The order of steps matters. Tokens are stored before /auth/me so that request is authorized.
     * user and store are set before recoverInterruptedSyncs and loadCachedCatalog, which both need
     * them. A bundle without a scope throws InvalidResponse before anything is saved.
     */
    private suspend fun activate(bundle: TokenBundle) {
        val identity = bundle.scope() ?: throw ApiError.InvalidResponse
        tokenStore.save(bundle.refreshToken)
        accessTokens.token = bundle.accessToken
        accessExpiresAt = bundle.accessExpiresAt
        val context = api.get<CurrentContext>("/auth/me")
        // The identity returned by /auth/me must match the bundle's user and tenant.
        if (!context.user.id.equals(bundle.user.id, ignoreCase = true) ||
            !context.tenant.id.equals(bundle.user.tenantId, ignoreCase = true)
        ) {
            throw ApiError.Unauthorized
        }
        // Any role string other than "owner" becomes admin.
        user = AppUser(
            id = identity.userId, tenantId = identity.tenantId, name = bundle.user.name,
            role = if (bundle.user.role == "owner") UserRole.owner else UserRole.admin,
        )
        store = ScopedStore(database, identity)
        // A new generation makes async results started under an earlier session drop themselves.
        sessionGeneration = UUID.randomUUID()
        recoverInterruptedSyncs()
        loadCachedCatalog()
        apply(context)
        // Runs after user is set, because refreshLocations checks isOwner.
        refreshLocations()
        // Push registration, the reconcile check, the bootstrap and the queue sync run only when
        // billing allows reading; otherwise the session stays Locked.
        if (!canRead) { phase = AppPhase.Locked; return }
        phase = AppPhase.SignedIn
        registerPush()
        viewModelScope.launch { checkPendingReconcile() }
        updatePendingCount()
        reloadBootstrap()
        syncPending()
    }

    /**
     * Copies tenant, permission, billing and capability data from the context. dayStart is clamped
     * to 0..1439, so 1500 becomes 1439 and -5 becomes 0. Owners never keep a pending reconcile;
     * staff get a background check.
     */
    private fun apply(context: CurrentContext) {
        tenantName = context.tenant.name
        tenantCity = context.tenant.city
        reviewsUrl = context.tenant.reviewsUrl
        reviewsEnabled = context.tenant.reviewsEnabled
        startedOn = context.tenant.startedOn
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
        // Keeps the user from before the request, and applies the response only if the user scope
        // has not changed since then.
        val current = user ?: return
        if (current.role == UserRole.owner || DemoData.isEnabled) {
            pendingReconcile = null
            return
        }
        // Runs only while SignedIn; Locked or Launching sessions skip the server call.
        if (phase !is AppPhase.SignedIn) return
        try {
            ensureFreshAccessToken()
            val response = api.get<PendingReconcileResponse>("/shifts/reconcile")
            if (user?.scope == current.scope) pendingReconcile = response.pending
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // Keep the last known pending reconcile.
        }
    }

    // ---- Reconcile ----
    suspend fun reconcileShift(shiftId: String, actual: CashByMethod, comment: String?): String? {
        // Returns null on success, and also when the gate still blocks afterwards; otherwise it
        // returns handle's message. When the gate still blocks, bootstrap and sync are skipped,
        // because syncPending would refuse anyway.
        return try {
            ensureFreshAccessToken()
            val b = ShiftReconcileBody(actual.cash, actual.kaspi, actual.card, comment)
            // The MutationResponse is decoded only as a check: a malformed body throws into the
            // catch before pendingReconcile is cleared.
            val raw = api.sendText(HttpMethod.Post, "/shifts/$shiftId/reconcile", emptyMap(), api.json.encodeToString(ShiftReconcileBody.serializer(), b))
            api.json.decodeFromString(MutationResponse.serializer(), raw)
            pendingReconcile = null
            checkPendingReconcile()
            if (reconcileGate != null) return null
            reloadBootstrap(); syncPending()
            null
        } catch (t: Throwable) {
            // A server Problem may mean the shift state changed, so the pending reconcile is
            // fetched again before the error is reported.
            if (t is kz.seltetia.android.core.network.ApiError.Problem) checkPendingReconcile()
            handle(t)
        }
    }

    // ---- Foreground refresh ----
    fun refreshContext() {
        // Keeps the current user so the response can be matched against the session that sent it.
        // Only SignedIn and Locked sessions are refreshed.
        val mySnapshot = user ?: return
        if (phase !is AppPhase.SignedIn && phase !is AppPhase.Locked) return
        viewModelScope.launch {
            // runCatching discards every failure and leaves the state as it was.
            runCatching {
                ensureFreshAccessToken()
                val raw = api.sendText(HttpMethod.Get, "/auth/me", emptyMap(), null)
                val ctx = api.json.decodeFromString(CurrentContext.serializer(), raw)
                // The phase or the signed-in user may have changed while the request was in
                // flight; the fetched context is dropped then.
                val active = phase is AppPhase.SignedIn || phase is AppPhase.Locked
                if (!active) return@launch
                if (user?.scope != mySnapshot.scope) return@launch
                if (!mySnapshot.tenantId.matches(ctx.tenant.id)) return@launch
                apply(ctx)
                // When reading is allowed again, the same work as the signed-in end of activate
                // runs. When reading is revoked, SignedIn becomes Locked.
                if (canRead && phase is AppPhase.Locked) {
                    phase = AppPhase.SignedIn
                    registerPush()
                    viewModelScope.launch { refreshContextReconcile(this@AppViewModel) }
                    updatePendingCount(); reloadBootstrap(); syncPending()
                } else if (!canRead && phase is AppPhase.SignedIn) {
                    phase = AppPhase.Locked
                }
            }
        }
    }

    // ---- Auth: sign out -----------------------------------------------------

    fun logout() {
        // Push unregistration needs a valid session, so it runs before the server logout and
        // before the credentials are cleared.
        isBusy = true
        viewModelScope.launch {
            // Unregister push before revoking the session.
            unregisterPush()
            // Best-effort session revocation; failures are ignored.
            try {
                val json = api.json
                val text = api.sendText(HttpMethod.Post, "/auth/logout", emptyMap(), null)
                json.decodeFromString<MutationResponse>(text)
            } catch (_: Throwable) {
            }
            // Credentials are cleared whatever the server answered.
            clearCredentials()
            phase = AppPhase.SignedOut
            isBusy = false
        }
    }

    /**
     * Tears down the local session WITHOUT any server round-trip (unlike [logout]).
     * Does NOT purge the local data. Does nothing unless currently signed in.
     */
    suspend fun signOutLocally() {
        // Any phase other than SignedIn is left untouched, so the Unauthorized path in handle does
        // not sign out a Locked or Platform session.
        if (phase !is AppPhase.SignedIn) return
        clearCredentials()
        phase = AppPhase.SignedOut
    }

    /** Purges the per-account local data, then ends the local session. Destructive. */
    suspend fun wipeLocalDataAndSignOut() {
        // The wipe must come before clearCredentials, which sets store to null. Without a store,
        // only the sign-out runs.
        store?.wipe()
        clearCredentials()
        phase = AppPhase.SignedOut
    }

    /**
     * Clears all in-memory session state, clears the API response cache, and resets every
     * session-scoped field to its zero value. Pass preserveRefreshToken = true to keep the
     * stored refresh token.
     */
    private suspend fun clearCredentials(preserveRefreshToken: Boolean = false) {
        // Push callbacks are detached first, so a push that arrives late cannot reload data into
        // the cleared session.
        TazaPush.onNewToken = null
        TazaPush.onMessage = null
        pendingReconcile = null
        api.clearResponseCache()
        // A new generation makes in-flight syncs, feed pages and location loads that compare
        // against it discard their results.
        sessionGeneration = UUID.randomUUID()
        syncRetryJob?.cancel()
        syncRetryJob = null
        if (!preserveRefreshToken) tokenStore.clear()
        accessTokens.token = null
        accessExpiresAt = null
        catalog = null
        catalogVersion = null
        catalogEtag = null
        vehicleIndex = emptyMap()
        store = null
        user = null
        tenantName = ""
        tenantCity = null
        reviewsUrl = null
        reviewsEnabled = true
        startedOn = null
        dayStart = 0
        planName = null
        permissions = AppPermissions()
        pendingInvite = null
        capabilities = AppCapabilities()
        canWrite = false
        canRead = false
        accessReason = AccessReason.expired
        dataPurgeAt = null
        trialDaysLeft = null
        pendingCount = 0
        needsFixCount = 0
        locations = null
        // A later owner session must be able to load locations again.
        locationsSupport = LocationsSupport.UNKNOWN
        // Clears this class's response cache as well as the API client's cache cleared above.
        responseCache.clear()
    }

    // ---- Locations ----------------------------------------------------------

    /**
     * Loads the location list. A result that arrives after the session changed is dropped with
     * [ApiError.Cancelled]. Failures are classified via [TazaLocations.supportAfter] to update
     * the locations support state.
     */
    @Throws(ApiError.Cancelled::class)
    suspend fun loadLocations(): List<Location> {
        // The generation is read before any await. A mismatch throws Cancelled, which still passes
        // through supportAfter in the catch before it is rethrown.
        val generation = sessionGeneration
        try {
            ensureFreshAccessToken()
            val json = api.json
            val text = api.sendText(HttpMethod.Get, "/auth/locations", emptyMap(), null)
            val resp = json.decodeFromString<LocationsResponse>(text)
            if (generation != sessionGeneration) throw ApiError.Cancelled
            locations = resp.items
            locationsSupport = LocationsSupport.SUPPORTED
            return resp.items
        } catch (e: Throwable) {
            val support = TazaLocations.supportAfter(e)
            if (support != null) {
                locationsSupport = support
            }
            throw e
        }
    }

    /**
     * A fire-and-forget load; it needs user to be set so that isOwner is meaningful.
     */
    private fun refreshLocations() {
        // Owners only, outside demo mode, and not once locations are known unsupported.
        // Errors are ignored.
        if (isOwner && !DemoData.isEnabled && locationsSupport != LocationsSupport.UNSUPPORTED) {
            viewModelScope.launch { runCatching { loadLocations() } }
        }
    }

    /**
     * Works in two stages. The first stage flushes any queued orders to the current location,
     * ignoring sync errors, then requests the switch; a failure here is reported and the current
     * session stays as it is. The second stage saves the new refresh token before clearing the
     * session, so a failed activation leaves the new location's token in place for restoreSession.
     */
    fun switchLocation(tenantId: String) {
        if (isBusy) return
        isBusy = true
        banner = null
        viewModelScope.launch {
            val bundle = try {
                if (pendingCount > 0) runCatching { syncPending() }
                ensureFreshAccessToken()
                api.send<TokenBundle>(
                    HttpMethod.Post,
                    "/auth/switch",
                    body = SwitchLocationRequest(tenantId, device()),
                )
            } catch (t: Throwable) {
                report(t)
                isBusy = false
                return@launch
            }
            try {
                tokenStore.save(bundle.refreshToken)
                clearCredentials(preserveRefreshToken = true)
                phase = AppPhase.Launching
                activate(bundle)
            } catch (t: Throwable) {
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

    /**
     * Refreshes when the expiry is unknown or less than 30 seconds away. For example, with an
     * expiry 20 seconds from now, now plus 30 is later than the expiry, isAfter is false, and the
     * token is refreshed.
     */
    private suspend fun ensureFreshAccessToken() {
        if (accessExpiresAt?.isAfter(Instant.now().plusSeconds(30)) == true) return
        forceRefreshAccessToken()
    }

    /**
     * Throws Unauthorized when no refresh token is stored. The new bundle is rejected if it names
     * another user or tenant; while user is null that check is skipped. The rotated refresh token
     * is saved before the access token is replaced.
     */
    private suspend fun forceRefreshAccessToken() {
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
            tokenStore.save(next.refreshToken)
            accessTokens.token = next.accessToken
            accessExpiresAt = next.accessExpiresAt
        }
    }

    /** Refreshes the current backend view and its changed catalog, if any. */
    suspend fun reloadBootstrap() {
        // Sends the catalog ETag so that an unchanged catalog costs only a 304. On any failure it
        // falls back to the stored catalog if none is installed, and shows the error as a warning
        // only while signed in. A catalog from another scope throws Transport, so it takes the
        // same warning path.
        if (phase !is AppPhase.SignedIn) return
        try {
            ensureFreshAccessToken()
            val bootstrap = api.perform(
                HttpMethod.Get,
                "/bootstrap",
                emptyMap(),
                null,
                null,
                conditionalEtag = catalogEtag,
            )
            // 304 means the installed catalog is still current.
            if (bootstrap.status == HttpStatusCode.NotModified) return
            val payload = api.json.decodeFromString(BootstrapResponse.serializer(), bootstrap.text())
            // When the response has no ETag, catalogEtag becomes null and the next bootstrap
            // request is unconditional.
            val etag = bootstrap.headers["ETag"]
            if (!payload.catalog.belongsToCurrentScope()) {
                throw ApiError.Transport(
                    "Каталог принадлежит другой организации и был отклонён.",
                )
            }
            installCatalog(
                payload.catalog,
                payload.version,
                etag,
            )
            // Stored after it is installed; with no store the catalog lives only in memory.
            store?.saveCatalog(
                payload.version,
                etag,
                api.json.encodeToString(Catalog.serializer(), payload.catalog),
            )
        } catch (error: Throwable) {
            if (catalog == null) loadCachedCatalog()
            val message = handle(error)
            if (!message.isNullOrEmpty() && phase is AppPhase.SignedIn) {
                banner = BannerMessage(message, BannerTone.WARNING)
            }
        }
    }

    /**
     * A stored payload that cannot be decoded, or that belongs to another scope, is ignored
     * without any error.
     */
    private suspend fun loadCachedCatalog() {
        val cached = store?.catalog() ?: return
        val payload = runCatching { api.json.decodeFromString(Catalog.serializer(), cached.payload) }
            .getOrNull()
            ?: return
        if (!payload.belongsToCurrentScope()) return
        installCatalog(payload, cached.version, cached.etag)
    }

    /**
     * Returns false without a user. Otherwise both the tenant id and the user id must match,
     * compared with matches.
     */
    private fun Catalog.belongsToCurrentScope(): Boolean {
        val current = user ?: return false
        return current.tenantId.matches(tenantId) && current.id.matches(userId)
    }

    /** Installs a catalog and rebuilds its vehicle index by normalized plate. */
    private fun installCatalog(payload: Catalog, version: String?, etag: String?) {
        catalog = payload
        catalogVersion = version
        catalogEtag = etag
        // Keys are normalized with TazaPlate.normalize, the same function vehicle() uses, so a
        // lookup finds a plate written with different formatting.
        vehicleIndex = payload.vehicles.associateBy { TazaPlate.normalize(it.plate) }
    }

    /** Resolves one vehicle from the in-memory catalog index without touching disk. */
    fun vehicle(plate: String): CatalogVehicle? =
        vehicleIndex[TazaPlate.normalize(plate)]

    /**
     * Loads one page of a feed day from the server. Active (non-deleted)
     * pages are cached; the first page replaces the cached day. Fails with
     * [ApiError.Cancelled] if the session or account changed meanwhile.
     */
    suspend fun refreshFeedPage(
        day: LocalDate,
        includeDeleted: Boolean = false,
        cursor: String? = null,
    ): OrderListResponse {
        // Builds the query from the business day plus optional flags. For example, includeDeleted
        // true with cursor "c2" sends day, deleted=1 and cursor=c2, and that page is not cached.
        val generation = sessionGeneration
        val scope = user?.scope
        val businessDay = BusinessDate.string(day)
        val query = buildMap {
            put("day", businessDay)
            if (includeDeleted) put("deleted", "1")
            if (cursor != null) put("cursor", cursor)
        }
        val json = api.json
        val text = api.sendText(HttpMethod.Get, "/orders", query, null)
        val response = json.decodeFromString(OrderListResponse.serializer(), text)
        // The response is dropped if the session generation, the user scope or the SignedIn phase
        // changed while the request was in flight.
        if (generation != sessionGeneration ||
            scope != user?.scope ||
            phase !is AppPhase.SignedIn
        ) {
            throw ApiError.Cancelled
        }
        // Only active feed pages are cached.
        if (!includeDeleted) {
            // The first page, without a cursor, replaces the stored day. Later pages are passed
            // with replacingExisting set to false.
            cacheFeed(response.items, businessDay, replacingExisting = cursor == null)
        }
        return response
    }

    /**
     * Does nothing without a store. Each record keeps the full order JSON together with its id,
     * day, time, plate, total and status.
     */
    private suspend fun cacheFeed(
        items: List<FeedOrder>,
        businessDay: String,
        replacingExisting: Boolean,
    ) {
        val store = store ?: return
        val records = items.map { order ->
            store.feedRecord(
                order.id,
                businessDay,
                order.performedAt.toEpochMilli(),
                order.plate,
                order.total,
                order.status,
                api.json.encodeToString(FeedOrder.serializer(), order),
            )
        }
        store.saveFeed(
            businessDay,
            records,
            replacingExisting,
        )
    }

    /**
     * Records whose JSON cannot be decoded are skipped instead of failing the whole list.
     */
    suspend fun cachedFeed(day: LocalDate): List<FeedOrder> {
        val activeStore = store ?: return emptyList()
        return activeStore.feed(BusinessDate.string(day)).mapNotNull { record ->
            try {
                api.json.decodeFromString<FeedOrder>(record.payload)
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * Writes the order to the local queue before any network call, so it survives a failed send.
     * The business day comes from performedAt and dayStart, then a sync is attempted straight
     * away.
     */
    @Throws(ApiError.Unauthorized::class)
    suspend fun saveOrder(order: OrderInput) {
        val activeStore = store ?: throw ApiError.Unauthorized
        val payload = api.json.encodeToString(order)
        val orderDay = BusinessDate.businessDay(order.performedAt, dayStart)
        activeStore.save(activeStore.record(
                order.clientUuid,
                order.queuedAt.toEpochMilli(),
            BusinessDate.string(orderDay),
                order.plate,
                order.total,
                payload
        ))
        updatePendingCount()
        syncPending()
    }

    /**
     * Without a day it returns every queued record; with a day it returns only that business day's
     * records.
     */
    suspend fun queuedOrders(day: LocalDate? = null): List<QueuedOrderRecord> {
        val activeStore = store ?: return emptyList()
        return if (day == null) activeStore.queued() else activeStore.queued(BusinessDate.string(day))
    }

    /**
     * A record from another account's scope is ignored. Resetting it to LOCAL, with no error and
     * no retry time, makes it a candidate on the next syncPending pass.
     */
    suspend fun retry(record: QueuedOrderRecord) {
        val activeStore = store ?: return
        if (record.scopeKey != activeStore.scope.storageKey) return
        activeStore.save(record.copy(
            stateRaw = QueueState.LOCAL.raw,
            lastError = null,
            nextRetryAt = null
        ))
        updatePendingCount()
        syncPending()
    }

    /**
     * Like retry, this only touches records of the current scope, and the counts are refreshed
     * afterwards.
     */
    suspend fun deleteQueuedOrder(record: QueuedOrderRecord) {
        val activeStore = store ?: return
        if (record.scopeKey != activeStore.scope.storageKey) return
        activeStore.remove(record.clientId)
        updatePendingCount()
    }

    /**
     * For example, with 5 records (1 SYNCED, 2 FAILED without a retry time, 1 FAILED with one, 1
     * LOCAL), waiting is 4, needsFixCount is 2 and pendingCount is 2.
     */
    suspend fun updatePendingCount() {
        val activeStore = store
        if (activeStore == null) {
            pendingCount = 0
            needsFixCount = 0
            return
        }
        val waiting = activeStore.queued().filter { it.stateRaw != QueueState.SYNCED.raw }
        needsFixCount = waiting.count { it.stateRaw == QueueState.FAILED.raw && it.nextRetryAt == null }
        pendingCount = waiting.count() - needsFixCount
    }

    /**
     * Records that the store reports as interrupted become FAILED, with an explanatory message and
     * nextRetryAt set to the current time. activate runs this before syncPending, so those records
     * are offered for sending again.
     */
    private suspend fun recoverInterruptedSyncs() {
        val activeStore = store ?: return
        val recoverable = activeStore.interrupted()
            .map {
                it.copy(
                    stateRaw = QueueState.FAILED.raw,
                    lastError = "Предыдущая отправка была прервана. Заказ будет отправлен повторно без создания дубля.",
                    nextRetryAt = System.currentTimeMillis()
                )
            }
        if (recoverable.isNotEmpty()) activeStore.saveAll(recoverable)
    }

    /**
     * Needs a store, a user, the SignedIn phase and no blocking reconcile gate. Each loop pass
     * reads the pending records, marks corrupt ones as FAILED, and takes up to 200 LOCAL or due
     * records. It saves them as SYNCING with one more attempt before the network call, then sends
     * them. The loop ends when nothing is due, on any error, or when the session changes.
     */
    suspend fun syncPending() {
        val scopedStore = store ?: return
        val user = this.user ?: return
        if (syncInProgress || phase !is AppPhase.SignedIn || reconcileGate != null) return
        syncInProgress = true
        val generation = sessionGeneration
        try {
            // Keep sending batches until nothing is due or the session changes.
            while (true) {
                if (phase !is AppPhase.SignedIn || sessionGeneration != generation || this.user?.scope != user.scope) {
                    return
                }
                val pending = scopedStore.pending()
                val now = System.currentTimeMillis()
                val candidates = pending.filter { it.stateRaw == QueueState.LOCAL.raw || QueueRetryPolicy.isDue(it.nextRetryAt, now) }
                val decodable = mutableListOf<Pair<QueuedOrderRecord, OrderInput>>()
                val invalidCandidates = mutableListOf<QueuedOrderRecord>()
                for (record in candidates) {
                    val payload = runCatching { api.json.decodeFromString<OrderInput>(record.payload) }.getOrNull()
                    // A record is corrupt when its payload does not decode, or when the decoded
                    // clientUuid differs from the record id; it is not retried automatically.
                    if (payload != null && payload.clientUuid == record.clientId) {
                        decodable += record to payload
                    } else {
                        invalidCandidates += record.copy(
                            stateRaw = QueueState.FAILED.raw,
                            lastError = "Локальная запись повреждена. Удалите её или создайте заказ заново.",
                            nextRetryAt = null,
                        )
                    }
                }
                if (invalidCandidates.isNotEmpty()) {
                    scopedStore.saveAll(invalidCandidates)
                }
                // For example, 450 decodable records are sent as 200 in this pass, and the rest on
                // the following loop passes.
                val batch = decodable.take(200).map { (record, payload) ->
                    record.copy(
                        stateRaw = QueueState.SYNCING.raw,
                        attempts = record.attempts + 1,
                        lastError = null,
                        lastAttemptAt = now,
                        nextRetryAt = null,
                    ) to payload
                }
                // Nothing is due now, so the earliest retry time among the pending records is
                // scheduled, if there is one.
                if (batch.isEmpty()) {
                    val nextRetry = pending.mapNotNull { it.nextRetryAt }.minOrNull()
                    scheduleSyncRetry(nextRetry, generation)
                    return
                }
                // The records are stored as SYNCING before the send, so an interruption during the
                // request leaves them marked in the store.
                scopedStore.saveAll(batch.map { it.first })
                updatePendingCount()
                try {
                    ensureFreshAccessToken()
                    val result = syncEngine.sync(user.scope, batch.map { it.second })
                    if (phase !is AppPhase.SignedIn || sessionGeneration != generation || this.user?.scope != user.scope) {
                        return
                    }
                    // Ids are compared in lowercase. Accepted records are removed. Records that
                    // are rejected, or missing from both lists, become FAILED with no retry time,
                    // so they count in needsFixCount.
                    val acceptedIds = result.accepted.map { it.lowercase() }.toSet()
                    val rejectedReasons = result.rejected.associate { it.clientUuid.lowercase() to it.reason }
                    val failed = mutableListOf<kz.seltetia.android.core.persistence.QueuedOrderRecord>()
                    batch.forEach { (record, _) ->
                        if (acceptedIds.contains(record.clientId.lowercase())) {
                            scopedStore.remove(record.clientId)
                        } else {
                            failed += record.copy(
                                stateRaw = QueueState.FAILED.raw,
                                lastError = rejectedReasons[record.clientId.lowercase()] ?: "Сервер не подтвердил заказ",
                                nextRetryAt = null,
                            )
                        }
                    }
                    if (failed.isNotEmpty()) scopedStore.saveAll(failed)
                    updatePendingCount()
                } catch (error: Throwable) {
                    // If the session changed during the request, the batch is left as stored.
                    if (phase !is AppPhase.SignedIn || sessionGeneration != generation) {
                        return
                    }
                    // The batch goes back to LOCAL with a session-ended message, and handle then
                    // signs the user out locally.
                    if (error is ApiError.Unauthorized) {
                        scopedStore.saveAll(batch.map { (record, _) ->
                            record.copy(
                                stateRaw = QueueState.LOCAL.raw,
                                lastError = "Сессия завершена. Войдите снова для отправки.",
                                nextRetryAt = null,
                            )
                        })
                        handle(error)
                        return
                    }
                    // The batch goes back to LOCAL without an error text. The attempt count has
                    // already been raised, and reconcileShift calls syncPending once the gate
                    // clears.
                    if (error is ApiError.Problem && error.code == "reconcile_required") {
                        scopedStore.saveAll(batch.map { (record, _) ->
                            record.copy(
                                stateRaw = QueueState.LOCAL.raw,
                                nextRetryAt = null,
                            )
                        })
                        updatePendingCount()
                        return
                    }
                    // Any other server Problem marks the batch as FAILED with no retry time and
                    // shows the server's message as a warning.
                    if (error is ApiError.Problem) {
                        scopedStore.saveAll(batch.map { (record, _) ->
                            record.copy(stateRaw = QueueState.FAILED.raw, lastError = error.message, nextRetryAt = null)
                        })
                        banner = BannerMessage(error.message ?: "", BannerTone.WARNING)
                        return
                    }
                    // Transport-type errors get a backoff: nextRetryAt = delaySeconds(attempts) ×
                    // 1000 + failedAt, using the attempt count already raised for this try. If
                    // delaySeconds returns 30 and the failure happens at T ms, the retry is due at
                    // T + 30,000.
                    val failedAt = System.currentTimeMillis()
                    val reason = message(error)
                    val retried = batch.map { (record, _) ->
                        record.copy(
                            stateRaw = QueueState.FAILED.raw,
                            lastError = reason,
                            nextRetryAt = QueueRetryPolicy.delaySeconds(record.attempts) * 1000L + failedAt,
                        )
                    }
                    scopedStore.saveAll(retried)
                    updatePendingCount()
                    scheduleSyncRetry(retried.mapNotNull { it.nextRetryAt }.minOrNull(), generation)
                    return
                }
            }
        } finally {
            // Always releases the guard and refreshes the counts, whichever path ended the sync.
            syncInProgress = false
            updatePendingCount()
        }
    }

    /**
     * A null time means there is nothing to wait for. The retry is not scheduled if the session is
     * no longer SignedIn or its generation changed.
     */
    private fun scheduleSyncRetry(retryAt: Long?, generation: UUID) {
        val timestamp = retryAt ?: return
        if (phase !is AppPhase.SignedIn || sessionGeneration != generation) return

        syncRetryJob?.cancel()
        // The job waits until the retry time, then syncs if the same session is still signed in.
        syncRetryJob = viewModelScope.launch { syncRetryTask(timestamp, this@AppViewModel, generation) }
    }

    /** Убирает из офлайн-очереди заказы, которые сервер уже получил; возвращает их число. */
    suspend fun reconcileQueue(serverOrders: List<FeedOrder>): Int {
        // Ids are lowercased with Locale.ROOT so the match ignores case. An empty server list
        // returns 0 without reading the queue. A match is removed whatever its state, FAILED
        // included.
        val scoped = store ?: return 0
        val serverIds = serverOrders.map { it.clientUuid.lowercase(Locale.ROOT) }.toSet()
        if (serverIds.isEmpty()) return 0
        var removed = 0
        for (record in scoped.queued()) {
            if (record.clientId.lowercase(Locale.ROOT) in serverIds) {
                scoped.remove(record.clientId)
                removed++
            }
        }
        if (removed > 0) updatePendingCount()
        return removed
    }

    /**
     * savedAt is wall-clock milliseconds, so changing the device clock shifts the ages that
     * cachedResponse computes.
     */
    private data class CacheEntry(val value: Any, val savedAt: Long)

    /**
     * Skipped in demo mode or when push is unavailable. The callbacks are held by TazaPush, which
     * is why clearCredentials and unregisterPush detach them. The token is fetched only after
     * permission is granted.
     */
    private fun registerPush() {
        val application = getApplication<Application>()
        if (DemoData.isEnabled || !TazaPush.isAvailable(application)) return

        TazaPush.onNewToken = { token -> viewModelScope.launch { sendPushTokenTask(this@AppViewModel, token) } }
        // A message may change the catalog or raise the shift-reconcile gate.
        TazaPush.onMessage = { viewModelScope.launch { reloadBootstrap(); registerPushReconcile(this@AppViewModel) } }
        viewModelScope.launch {
            if (!TazaPush.awaitPermission()) return@launch
            registerPushFetchToken(application, this@AppViewModel)
        }
    }

    /**
     * Only a SignedIn session registers its token. A failure is logged with the exception class
     * name only, and cancellations are not logged.
     */
    internal suspend fun sendPushToken(value: String) {
        if (phase !is AppPhase.SignedIn) return
        try {
            ensureFreshAccessToken()
            api.send<MutationResponse>(
                HttpMethod.Post, "/push/devices", emptyMap(), PushDeviceBody(value, api.deviceId)
            )
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                Log.w("TazaPush", "Устройство не зарегистрировано: ${error.javaClass.simpleName}")
            }
        }
    }

    /** Отвязывает устройство от push-уведомлений. */
    private suspend fun unregisterPush() {
        // The callbacks are cleared even when push is unavailable, before the early return.
        TazaPush.onNewToken = null
        TazaPush.onMessage = null
        if (DemoData.isEnabled || !TazaPush.isAvailable(getApplication<Application>())) return
        try {
            api.send<MutationResponse>(HttpMethod.Delete, "/push/devices/${api.deviceId}", emptyMap())
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                Log.w("TazaPush", "Устройство не отвязано: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Identifies this install to the server in the login, invite and switch requests.
     */
    private fun device() = DeviceBody(api.deviceId, api.deviceName)

    /**
     * A random UUID is created on the first call and kept in private preferences, so later
     * launches send the same id until app data is cleared. apply() writes it in the background.
     */
    private fun deviceIdentifier(context: Context): String {
        val prefs = context.getSharedPreferences("taza.device", Context.MODE_PRIVATE)
        prefs.getString("identifier", null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString("identifier", it).apply() }
    }

    /**
     * Avoids repeating the manufacturer. Manufacturer "acme" becomes "Acme"; model "Acme X1"
     * already starts with it and is used as is, while model "X1" gives "Acme X1".
     */
    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
    }
}
