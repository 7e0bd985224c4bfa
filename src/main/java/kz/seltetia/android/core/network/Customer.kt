/*
 * Describes a customer record for kotlinx.serialization, where omitted optional fields take their
 * defaults and lastVisitAt goes through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val id: String,
    val name: String,
    val phone: String? = null,
    val notes: String? = null,
    val discountType: String = "none",
    val discountValue: Int = 0,
    val isActive: Boolean = true,
    val isCompany: Boolean = false,
    val visits: Int = 0,
    val revenue: Long = 0L,
    @Serializable(with = InstantSerializer::class)
    val lastVisitAt: Instant? = null,
    val plates: List<String> = emptyList(),
) {
    /**
     * Recomputed from the raw discountType string on every access; having no backing field, it is
     * left out of serialized output.
     */
    val discount: DiscountType get() = DiscountType.from(discountType)
}
