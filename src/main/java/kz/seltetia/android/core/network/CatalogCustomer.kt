/*
 * Serializable customer holding a name, phone and raw discount settings.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CatalogCustomer(
    val name: String,
    val phone: String,
    val discountType: String = "none",
    val discountValue: Int = 0,
) {
    /**
     * Has no backing field, so it is recomputed from discountType on each access and is not
     * serialized.
     */
    val discount: DiscountType get() = DiscountType.from(discountType)
}
