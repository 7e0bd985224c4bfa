package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One order as the device records it; queued offline and sent in `/orders/sync` batches.
 * The server deduplicates by clientUuid.
 */
@Serializable
data class OrderInput(
    val clientUuid: String,
    @Serializable(with = InstantSerializer::class) val queuedAt: Instant,
    @Serializable(with = InstantSerializer::class) val performedAt: Instant,
    val plate: String? = null,
    val brand: String? = null,
    val classId: String? = null,
    val employeeId: String? = null,
    val items: List<OrderItemInput> = emptyList(),
    val total: Long = 0,
    val isRewash: Boolean = false,
    val discountType: String? = null,
    val discountValue: Int? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val paymentMethod: String? = null,
    val paymentMethodId: String? = null,
    val payments: PaymentSplit? = null,
    val status: String = "accepted",
    val comment: String? = null,
    val source: String = "manual",
)
