package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.time.LocalDate
import java.util.UUID
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.matches
import kz.seltetia.android.core.model.TazaPlate
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.BootstrapResponse
import kz.seltetia.android.core.network.Catalog
import kz.seltetia.android.core.network.CatalogVehicle
import kz.seltetia.android.core.network.FeedOrder
import kz.seltetia.android.core.network.OrderListResponse
import kz.seltetia.android.core.persistence.ScopedStore

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var catalogEtag: String? = null
    private var store: ScopedStore? = null
    private val api = APIClient()
    private var vehicleIndex: Map<String, CatalogVehicle> = emptyMap()
    private var sessionGeneration: UUID = UUID.randomUUID()

    /** Refreshes the current backend view and its changed catalog, if any. */
    suspend fun reloadBootstrap() {
        if (phase !is AppPhase.SignedIn) return
        try {
            ensureFreshAccessToken()
            val bootstrap = api.perform(
                HttpMethod.Get,
                "/bootstrap",
                emptyMap(),
                null,
                null,
                etag = catalogEtag,
            )
            // 304 means the installed catalog is still current.
            if (bootstrap.status == HttpStatusCode.NotModified) return
            val payload = api.json.decodeFromString(BootstrapResponse.serializer(), bootstrap.text())
            // The ETag is kept with the catalog so the next bootstrap can get a 304.
            val etag = bootstrap.headers["ETag"]
            // A foreign catalog is thrown into the catch below, which may then install a cached
            // catalog of the current scope instead.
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
            store?.saveCatalog(
                payload.version,
                etag,
                api.json.encodeToString(Catalog.serializer(), payload.catalog),
            )
        } catch (error: Throwable) {
            // The disk copy is a fallback only when nothing is installed, so a failed refresh
            // never replaces a catalog already in memory.
            if (catalog == null) loadCachedCatalog()
            val message = handle(error)
            // No banner when handle gives no message or the user has since signed out.
            if (!message.isNullOrEmpty() && phase is AppPhase.SignedIn) {
                setBanner(BannerMessage(message, BannerTone.WARNING))
            }
        }
    }

    private suspend fun loadCachedCatalog() {
        val cached = store?.catalog() ?: return
        // An undecodable cached payload is skipped silently.
        val payload = runCatching { api.json.decodeFromString(Catalog.serializer(), cached.payload) }
            .getOrNull()
            ?: return
        if (!payload.belongsToCurrentScope()) return
        installCatalog(payload, cached.version, cached.etag)
    }

    private fun Catalog.belongsToCurrentScope(): Boolean {
        // Without a signed-in user no catalog matches, so nothing is installed.
        val current = user ?: return false
        return current.tenantId.matches(tenantId) && current.id.matches(userId)
    }

    /** Installs a catalog and rebuilds its vehicle index by normalized plate. */
    private fun installCatalog(payload: Catalog, version: String?, etag: String?) {
        catalog = payload
        catalogVersion = version
        catalogEtag = etag
        // associateBy keeps the last vehicle when two plates normalize to the same key.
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
        // The generation and scope are captured before the request so a sign-out or account switch
        // while it is in flight can be detected afterwards.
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
        // This check runs after decoding, so a page fetched for a replaced session is dropped
        // before it reaches the cache.
        if (generation != sessionGeneration ||
            scope != user?.scope ||
            phase !is AppPhase.SignedIn
        ) {
            throw ApiError.Cancelled
        }
        // Only active feed pages are cached.
        if (!includeDeleted) {
            // Only the first page (no cursor) replaces the cached day; later pages leave earlier
            // rows in place.
            cacheFeed(response.items, businessDay, replacingExisting = cursor == null)
        }
        return response
    }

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

}
