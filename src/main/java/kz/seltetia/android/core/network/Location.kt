/*
 * Holds one location as serializable data, nesting today and month records and encoding its two
 * optional instants through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only city, paidUntil and trialEndsAt default to null and may be absent when decoding; all other
 * fields are required.
 */
@Serializable
data class Location(
    val tenantId: String,
    val name: String,
    val city: String? = null,
    val isCurrent: Boolean,
    val isMain: Boolean,
    val canRead: Boolean,
    val reason: String,
    @Serializable(with = InstantSerializer::class)
    val paidUntil: Instant? = null,
    @Serializable(with = InstantSerializer::class)
    val trialEndsAt: Instant? = null,
    val today: LocationToday,
    val month: LocationMonth,
)
