/*
 * Serializable amounts per payment method; missing fields decode as zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CashByMethod(
    val cash: Long = 0,
    val kaspi: Long = 0,
    val card: Long = 0,
) {
    /**
     * Recomputed on each access; having no backing field, it is not serialized.
     */
    val total: Long get() = cash + kaspi + card
}
