/*
 * Serializable amounts split by payment method, where any absent amount decodes as zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ByPayment(val cash: Long = 0, val kaspi: Long = 0, val card: Long = 0, val unknown: Long = 0)
