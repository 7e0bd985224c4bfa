/*
 * Serializable order record whose optional fields default to null, with performedAt converted
 * through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ShiftOrder(
    val id: String,
    val plate: String? = null,
    val employeeName: String? = null,
    @Serializable(with = InstantSerializer::class)
    val performedAt: Instant,
    val total: Long? = null,
    val status: String,
) {
    /**
     * Derived from status through OrderStatus.from on every read, so it has no backing field and
     * is not serialized.
     */
    val orderStatus: OrderStatus get() = OrderStatus.from(status)
}
