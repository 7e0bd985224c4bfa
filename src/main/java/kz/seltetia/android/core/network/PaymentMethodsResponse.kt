/*
 * Serializable response holding payment method items, empty when absent, and an optional server
 * Instant read through InstantSerializer.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodsResponse(
    val items: List<PaymentMethodItem> = emptyList(),
    val serverTime: @Serializable(with = InstantSerializer::class) Instant? = null
)
