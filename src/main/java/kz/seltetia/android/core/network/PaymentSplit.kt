/*
 * Holds a payment's sum for each payment method, each defaulting to zero, and amount looks up one
 * method's sum.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Суммы оплаты по способам.
 */
@Serializable
data class PaymentSplit(
    val cash: Long = 0,
    val kaspi: Long = 0,
    val card: Long = 0,
) {
    fun amount(method: PaymentMethod): Long = when (method) {
        PaymentMethod.CASH -> cash
        PaymentMethod.KASPI -> kaspi
        PaymentMethod.CARD -> card
        // Methods without a field of their own count as zero.
        PaymentMethod.OTHER, PaymentMethod.UNKNOWN -> 0L
    }
}
