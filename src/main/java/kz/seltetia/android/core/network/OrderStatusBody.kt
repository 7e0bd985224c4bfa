/*
 * Serializable request body naming the next order status, with optional payment fields defaulting
 * to null.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusBody(
    val next: String,
    val paymentMethod: String? = null,
    val payments: PaymentSplit? = null,
    val paymentMethodId: String? = null,
)
