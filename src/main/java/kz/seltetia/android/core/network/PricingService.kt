/*
 * Serializable price-list service entry whose stored price-type string is turned into a PriceType
 * on read.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PricingService(
    val id: String,
    val name: String,
    val priceType: String = "fixed",
    val note: String? = null,
    val sort: Int = 0,
    val isActive: Boolean = true,
) {
    /**
     * Has no backing field, so it is recomputed on each access and left out of serialization.
     */
    val price: PriceType get() = PriceType.from(priceType)
}
