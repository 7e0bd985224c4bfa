package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/** Отзыв клиента о сотруднике; rating 1..5. */
@Serializable
data class Review(
    val id: String,
    val employeeId: String,
    val rating: Double,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val brand: String? = null,
    val plate: String? = null,
    val comment: String? = null,
    val hidden: Boolean = false,
)
