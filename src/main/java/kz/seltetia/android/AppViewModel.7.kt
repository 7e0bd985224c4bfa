package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kz.seltetia.android.core.model.AccessReason
import kz.seltetia.android.core.model.AppCapabilities
import kz.seltetia.android.core.model.AppPermissions
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.CatalogVehicle
import kz.seltetia.android.core.network.Location
import kz.seltetia.android.core.network.LocationsResponse
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.notifications.TazaPush
import kz.seltetia.android.core.persistence.ScopedStore
import kz.seltetia.android.feature.home.DemoData
import kz.seltetia.android.feature.locations.LocationsSupport
import kz.seltetia.android.feature.locations.TazaLocations

// This file is an excerpt of AppViewModel. It covers signing out, clearing stored
// credentials and session state, and loading the location list.
// Members used here and declared in other parts:
//   fun getApi(): APIClient
//   private fun setPhase(phase: AppPhase)
//   fun getPhase(): AppPhase
//   private fun setUser(user: AppUser?)
//   fun setTenantName(s: String)
//   fun setTenantCity(s: String?)
//   fun setReviewsUrl(s: String?)
//   fun setReviewsEnabled(z: Boolean)
//   private fun setStartedOn(s: String?)
//   fun setDayStart(i: Int)
//   fun setPlanName(s: String?)
//   private fun setPermissions(permissions: AppPermissions)
//   fun setCanWrite(z: Boolean)
//   fun setCanRead(z: Boolean)
//   fun setAccessReason(reason: AccessReason)
//   private fun setDataPurgeAt(instant: Instant?)
//   private fun setTrialDaysLeft(integer: Int?)
//   private fun setCapabilities(capabilities: AppCapabilities)
//   private fun setCatalog(catalog: Catalog?)
//   private fun setCatalogVersion(s: String?)
//   private fun setPendingCount(i: Int)
//   private fun setNeedsFixCount(i: Int)
//   private fun setBusy(z: Boolean)
//   fun setPendingInvite(s: String?)
//   private fun setPendingReconcile(reconcile: PendingReconcile?)
//   private fun setLocations(list: List<Location>?)
//   private fun setLocationsSupport(support: LocationsSupport)
//   fun getLocationsSupport(): LocationsSupport
//   fun isOwner(): Boolean
//   private suspend fun ensureFreshAccessToken()
//   private suspend fun unregisterPush()
//   private class CacheEntry
class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ---- Session wiring -----------------------------------------------------

    // Persisted refresh token.
    private val tokenStore: SecureTokenStore
    private val accessTokens: AccessTokenStore
    private val api: APIClient
    private var store: ScopedStore? = null

    // Replaced on every credential wipe; binds async results to the session that started them.
    var sessionGeneration = UUID.randomUUID()
        private set

    private var accessExpiresAt: Instant? = null
    private val responseCache = LinkedHashMap<String, CacheEntry>()
    private var catalogEtag: String? = null
    private var vehicleIndex: Map<String, CatalogVehicle> = emptyMap()

    private var syncRetryJob: Job? = null

    // ---- Auth: sign out -----------------------------------------------------

    fun logout() {
        setBusy(true)
        viewModelScope.launch {
            // Unregister push before revoking the session.
            unregisterPush()
            // Best-effort session revocation; failures are ignored.
            try {
                val client = getApi()
                val json = client.json
                val text = client.sendText(HttpMethod.Post, "/auth/logout", emptyMap(), null)
                json.decodeFromString<MutationResponse>(text)
            } catch (_: Throwable) {
            }
            // Credentials are cleared only after the logout request because this call nulls the
            // access token and swaps the generation.
            clearCredentials()
            setPhase(AppPhase.SignedOut)
            setBusy(false)
        }
    }

    /**
     * Tears down the local session WITHOUT any server round-trip (unlike [logout]).
     * Does NOT purge the local data. Does nothing unless currently signed in.
     */
    suspend fun signOutLocally() {
        // This guard makes repeated calls, or calls while signed out, do nothing.
        if (getPhase() !is AppPhase.SignedIn) return
        clearCredentials()
        setPhase(AppPhase.SignedOut)
    }

    /** Purges the per-account local data, then ends the local session. Destructive. */
    suspend fun wipeLocalDataAndSignOut() {
        // The wipe must come before clearCredentials, which sets store to null; in the other order
        // this line would find no store and nothing would be wiped.
        store?.wipe()
        clearCredentials()
        setPhase(AppPhase.SignedOut)
    }

    /**
     * Clears all in-memory session state, clears the API response cache, and resets every
     * session-scoped field to its zero value. Pass preserveRefreshToken = true to keep the
     * stored refresh token.
     */
    private suspend fun clearCredentials(preserveRefreshToken: Boolean = false) {
        // Push callbacks are detached first, so no push event reaches the session being torn down.
        TazaPush.onNewToken = null
        TazaPush.onMessage = null
        setPendingReconcile(null)
        api.clearResponseCache()
        // A fresh generation makes every in-flight call that captured the old one drop its result
        // instead of applying it.
        sessionGeneration = UUID.randomUUID()
        syncRetryJob?.cancel()
        syncRetryJob = null
        if (!preserveRefreshToken) tokenStore.clear()
        accessTokens.token = null
        accessExpiresAt = null
        setCatalog(null)
        setCatalogVersion(null)
        catalogEtag = null
        vehicleIndex = emptyMap()
        store = null
        setUser(null)
        setTenantName("")
        setTenantCity(null)
        setReviewsUrl(null)
        // A cleared session keeps reviews enabled, not disabled.
        setReviewsEnabled(true)
        setStartedOn(null)
        setDayStart(0)
        setPlanName(null)
        setPermissions(AppPermissions())
        setPendingInvite(null)
        setCapabilities(AppCapabilities())
        // After clearing, read and write are both denied and the access reason is expired until a
        // new session sets them.
        setCanWrite(false)
        setCanRead(false)
        setAccessReason(AccessReason.expired)
        setDataPurgeAt(null)
        setTrialDaysLeft(null)
        setPendingCount(0)
        setNeedsFixCount(0)
        setLocations(null)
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
        // The generation is captured before any suspension point. If any clear of credentials runs
        // while the request is in flight, the value no longer matches at the check below, and the
        // result is not written into the new or signed-out session.
        val generation = sessionGeneration
        try {
            ensureFreshAccessToken()
            val json = api.json
            val text = api.sendText(HttpMethod.Get, "/auth/locations", emptyMap(), null)
            val resp = json.decodeFromString<LocationsResponse>(text)
            // This throw goes through the catch block below like any other failure, so it updates
            // the support state only if supportAfter returns non-null for it.
            if (generation != sessionGeneration) throw ApiError.Cancelled
            setLocations(resp.items)
            setLocationsSupport(LocationsSupport.SUPPORTED)
            return resp.items
        } catch (e: Throwable) {
            // A null result leaves the current support state as it was. The error is rethrown in
            // every case.
            val support = TazaLocations.supportAfter(e)
            if (support != null) {
                setLocationsSupport(support)
            }
            throw e
        }
    }

    private fun refreshLocations() {
        // Owners only, outside demo mode, and not once locations are known unsupported.
        // Errors are ignored.
        if (isOwner() && !DemoData.isEnabled() && getLocationsSupport() != LocationsSupport.UNSUPPORTED) {
            // runCatching swallows both Cancelled and request errors. Any support-state change has
            // already been made inside loadLocations.
            viewModelScope.launch { runCatching { loadLocations() } }
        }
    }


}
