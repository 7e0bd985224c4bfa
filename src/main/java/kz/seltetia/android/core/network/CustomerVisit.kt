/*
 * Serializable record of one past customer visit: performedAt goes through InstantSerializer,
 * while a missing total, status or plate decodes to its default.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Предыдущий визит клиента: дата, итог, состояние, госномер.
 */
@Serializable
data class CustomerVisit(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val performedAt: Instant,
    val total: Long = 0,
    val status: String = "paid",
    val plate: String? = null,
) {
    /**
     * Recomputed on every read by passing the raw status string to OrderStatus.from.
     */
    val orderStatus: OrderStatus get() = OrderStatus.from(status)
}
