/*
 * Serializable request body that carries a batch of OrderInput entries for an order sync.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderSyncRequest(
    val orders: List<OrderInput>
)
