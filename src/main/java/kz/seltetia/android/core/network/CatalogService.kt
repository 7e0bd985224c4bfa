package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** One catalog service entry. */
@Serializable
data class CatalogService(
    val id: String,
    val name: String,
    /** Raw price type key, resolved through [price]. */
    val priceType: String = "fixed",
    val sort: Int = 0,
    val note: String? = null,
) {
    /**
     * Recomputed on every access from priceType; PriceType.from decides how unknown keys resolve.
     */
    val price: PriceType get() = PriceType.from(priceType)
}
