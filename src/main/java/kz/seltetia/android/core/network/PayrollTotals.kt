/*
 * Serializable accrued, advance and payout sums as Long values, each zero when absent.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PayrollTotals(
    val accrued: Long = 0L,
    val advances: Long = 0L,
    val payout: Long = 0L,
)
