/*
 * Serializable list of feed orders; absent fields fall back to an empty list and nulls, and
 * serverTime is decoded through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class OrderListResponse(
    val items: List<FeedOrder> = emptyList(),
    val nextCursor: String? = null,
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
