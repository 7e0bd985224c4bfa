/*
 * Holds a required closedAt instant and an optional serverTime, both converted through
 * InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * serverTime may be missing on decode, and its default then leaves it null.
 */
@Serializable
data class ClosePeriodResponse(
    @Serializable(with = InstantSerializer::class)
    val closedAt: Instant,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null
)
