/*
 * Serializable payload naming a payment method, which is active by default.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodBody(val name: String, val isActive: Boolean = true)
