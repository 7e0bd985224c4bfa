/*
 * Models a decoded staff statistics reply; only period must be present, and the other fields have
 * defaults.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * An absent serverTime stays null, and present values go through InstantSerializer.
 */
@Serializable
data class StaffStatsResponse(
    val period: PeriodBody,
    val wash: Duration = Duration(),
    val employees: List<StaffStatsEmployee> = emptyList(),
    val reviews: List<Review> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
