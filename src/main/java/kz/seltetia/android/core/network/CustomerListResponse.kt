/*
 * Serializable customer list page; when items, hasMore or serverTime are absent, decoding falls
 * back to an empty list, false or null.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CustomerListResponse(
    val items: List<Customer> = emptyList(),
    val hasMore: Boolean = false,
    // Серверное время ответа.
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
