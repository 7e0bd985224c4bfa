/*
 * Serializable payment method entry; when absent from input, the active flag defaults to true and
 * the sort value to zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodItem(
    val id: String,
    val name: String,
    val isActive: Boolean = true,
    val sort: Int = 0
)
