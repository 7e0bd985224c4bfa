/*
 * Serializable result of an order sync, holding its scope and an optional server time read through
 * InstantSerializer; the accepted and rejected lists default to empty when the fields are omitted.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class OrderSyncResponse(
    val scope: SyncScope,
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
    val accepted: List<String> = emptyList(),
    val rejected: List<RejectedOrder> = emptyList()
)
