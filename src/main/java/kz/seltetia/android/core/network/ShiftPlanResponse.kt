/*
 * Shift plan payload for a from–to range; absent items decode as an empty list and absent
 * serverTime as null.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ShiftPlanResponse(
    val from: String,
    val to: String,
    val items: List<ShiftPlanEntry> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
