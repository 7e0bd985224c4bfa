/*
 * Serializable catalog snapshot for one tenant and user, bundling classes, services, prices,
 * employees, vehicles, customers and payment methods.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only tenantId and userId are required; omitted lists decode as empty, while savedAt, onShift and
 * customers decode as null.
 */
@Serializable
data class Catalog(
    val tenantId: String,
    val userId: String,
    @Serializable(with = InstantSerializer::class) val savedAt: Instant? = null,
    val classes: List<CatalogClass> = emptyList(),
    val services: List<CatalogService> = emptyList(),
    val prices: List<CatalogPrice> = emptyList(),
    val employees: List<CatalogEmployee> = emptyList(),
    val onShift: List<String>? = null,
    val vehicles: List<CatalogVehicle> = emptyList(),
    val customers: List<CatalogCustomer>? = null,
    val paymentMethods: List<PaymentMethodItem> = emptyList(),
)
