package kz.seltetia.android

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.model.TazaSupport
import kz.seltetia.android.core.model.UserRole
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.RefreshRequest
import kz.seltetia.android.core.network.TokenBundle
import kz.seltetia.android.feature.home.DemoData

/**
 * Application-scoped state holder that owns authentication and session
 * lifecycle.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /** Active network configuration. */
    val configuration: ApiConfiguration = ApiConfiguration.production()
    /**
     * Must stay below configuration, since property initializers run in declaration order.
     */
    val api: APIClient = APIClient(configuration)

    /** Whether a session restore is currently running, preventing overlapping attempts */
    private var isRestoringSession = false

    /** Holds the stored refresh token used to restore a session */
    private val tokenStore: SecureTokenStore = SecureTokenStore(application)

    /** Timestamp-expiring response cache, keeping repeat visits instant without going stale */
    private val responseCache = LinkedHashMap<String, CacheEntry>()

    /** Records the failure, signs out on Unauthorized and returns the user-facing message, or null for cancellations */
    fun handle(error: Throwable): String? {
        // Cancellations return before lastFailure is set, so the previous failure stays available
        // to support.
        if (isCancellation(error)) return null
        lastFailure = failure(error)
        if (error is ApiError.Unauthorized) viewModelScope.launch { signOutLocally() }
        return message(error)
    }

    private fun failure(error: Throwable): TazaSupport.Failure {
        return when (error) {
            is ApiError.Problem -> TazaSupport.Failure(error.problem.code, error.problem.requestId)
            is ApiError.Offline -> TazaSupport.Failure("offline")
            is ApiError.Unauthorized -> TazaSupport.Failure("unauthorized")
            is ApiError.InvalidResponse -> TazaSupport.Failure("invalid_response")
            is ApiError.Transport -> TazaSupport.Failure("transport")
            is ApiError.Cancelled -> TazaSupport.Failure("cancelled")
            else -> TazaSupport.Failure(error::class.java.simpleName)
        }
    }

    /** Support link carrying the last failure, the tenant and the app version */
    fun getSupportUri(): Uri {
        // A blank tenant name is sent as null.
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
     * Any lookup failure yields a null version instead of throwing.
     */
    private fun getAppVersion(): String? = runCatching {
        val ctx = getApplication<Application>()
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28.
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        "${info.versionName} ($code)"
    }.getOrNull()

    /** Cancellations are not failures and are never reported */
    fun isCancellation(error: Throwable): Boolean =
        error is CancellationException || error is ApiError.Cancelled

    fun message(error: Throwable): String = when (error) {
        is ApiError.Cancelled -> ""
        is ApiError -> error.message ?: "Не удалось связаться с сервером. Повторите ещё раз."
        else -> error.message ?: "Не удалось связаться с сервером. Повторите ещё раз."
    }

    fun report(error: Throwable, tone: BannerTone = BannerTone.ERROR) {
        val text = handle(error) ?: return
        // An empty message shows no banner.
        if (text.isEmpty()) return
        banner = BannerMessage(text, tone)
    }

    fun show(text: String, tone: BannerTone = BannerTone.SUCCESS) { banner = BannerMessage(text, tone) }

    fun dismissBanner() { banner = null }

    @Suppress("UNCHECKED_CAST")
    fun <T> cachedResponse(key: String, maxAgeMillis: Long = 120_000L): T? {
        val entry = responseCache[key] ?: return null
        // Expired entries are only skipped, not removed; they stay until evicted or cleared. With
        // the default 120_000 ms, an entry saved at t=0 is missed at t=120_001.
        if (System.currentTimeMillis() - entry.savedAt > maxAgeMillis) return null
        // T is erased here, so a mismatched stored type is not caught by this cast and surfaces
        // where the caller uses the value.
        return entry.value as? T
    }

    fun cacheResponse(key: String, value: Any) {
        // Insertion order decides eviction: adding a 25th new key drops the oldest inserted one.
        // Re-caching an existing key never evicts and keeps its original position, so this is not
        // least-recently-used.
        if (key !in responseCache && responseCache.size >= 24) {
            responseCache.keys.firstOrNull()?.let { responseCache.remove(it) }
        }
        responseCache[key] = CacheEntry(value, System.currentTimeMillis())
    }

    fun invalidateAllCaches() { responseCache.clear() }

    /** Revives the last loaded data instantly after returning to a screen */
    fun <T> primed(key: String, current: kz.seltetia.android.core.designsystem.Loadable<T>): kz.seltetia.android.core.designsystem.Loadable<T> {
        val cached: T? = cachedResponse(key)
        return when {
            cached != null -> kz.seltetia.android.core.designsystem.Loadable.Loaded(cached)
            // A fresh cache entry wins over current; with neither a cached nor a current value,
            // the screen shows Loading.
            current.valueOrNull == null -> kz.seltetia.android.core.designsystem.Loadable.Loading
            else -> current
        }
    }

    // MARK: - Workspace permissions

    val isOwner: Boolean get() = user?.role == UserRole.owner
    /**
     * Owners bypass the individual permission flags.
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
        // Only SignedIn and SignedOut block a rerun; RestoreFailed and the launch phase allow
        // restoring again.
        if (isRestoringSession || phase is AppPhase.SignedIn || phase is AppPhase.SignedOut) return
        // Set before launching so a second call made before the coroutine starts returns early.
        isRestoringSession = true
        viewModelScope.launch {
            try {
                if (DemoData.isEnabled()) {
                    applyDemoSession()
                    return@launch
                }
                val refreshToken = tokenStore.read()
                if (refreshToken == null) {
                    // Without a stored token, SignedOut is set only when the platform session also
                    // fails to restore.
                    if (!restorePlatformSession()) {
                        phase = AppPhase.SignedOut
                    }
                    return@launch
                }
                // Validate the stored refresh token through the server before activating the session
                val body = api.json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
                val text = api.sendText(HttpMethod.Post, "/auth/refresh", body = body)
                activate(api.json.decodeFromString(TokenBundle.serializer(), text))
            } catch (error: Throwable) {
                // Unauthorized means the server rejected the refresh token, so everything is
                // cleared.
                if (error is ApiError.Unauthorized) {
                    clearCredentials()
                    phase = AppPhase.SignedOut
                } else {
                    // Other failures keep the refresh token and report a restore failure instead of signing out
                    clearCredentials(preserveRefreshToken = true)
                    phase = AppPhase.RestoreFailed(message(error))
                }
            } finally {
                // Runs on every exit path, including the demo and no-token early returns.
                isRestoringSession = false
            }
        }
    }

}
