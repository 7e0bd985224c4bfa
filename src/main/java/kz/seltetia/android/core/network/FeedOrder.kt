package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A read-only order row for the live feed. It is a light summary: it carries
 * employee + vehicle info and only the names of the services.
 */
@Serializable
data class FeedOrder(
    val id: String,
    val clientUuid: String,
    val plate: String? = null,
    val brand: String? = null,
    val className: String? = null,
    val employeeId: String? = null,
    val employeeName: String? = null,
    val paymentMethod: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val total: Long = 0,
    val isRewash: Boolean = false,
    val status: String = "accepted",
    @Serializable(with = InstantSerializer::class) val performedAt: Instant,
    @Serializable(with = InstantSerializer::class) val startedAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val finishedAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val paidAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    @Serializable(with = InstantSerializer::class) val deletedAt: Instant? = null,
    // Order comment, its source (defaults to 'manual'), the review link,
    // the structured payment split, and the ordered list of service names.
    val comment: String? = null,
    val source: String = "manual",
    val reviewUrl: String? = null,
    val payments: PaymentSplit? = null,
    val serviceNames: List<String> = emptyList(),
    /**
     * Id of the configured payment method, and its label.
     */
    val paymentMethodId: String? = null,
    val paymentMethodName: String? = null,
) {
    /**
     * Derived on each read from the raw status string, so it always matches the serialized value;
     * what an unknown string maps to is decided by OrderStatus.from.
     */
    val orderStatus: OrderStatus get() = OrderStatus.from(status)
    /**
     * Built from the legacy paymentMethod string, not paymentMethodId, and recomputed on every
     * access; a null paymentMethod is passed straight to PaymentMethod.from.
     */
    val payment: PaymentMethod? get() = PaymentMethod.from(paymentMethod)
}
