/*
 * Serializable order line: a required price, quantity defaulting to 1, an optional service id and
 * a manual-price flag defaulting to false.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemInput(
    val serviceId: String? = null,
    val price: Long,
    val qty: Int = 1,
    val manualPrice: Boolean = false,
)
