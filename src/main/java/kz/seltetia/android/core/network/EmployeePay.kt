/*
 * Serializable record of one employee's pay for a period, holding counts, Long amounts, and an
 * optional scheme, payout list and trace.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires employeeId, name and period, and any other missing field takes its default.
 */
@Serializable
data class EmployeePay(
    val employeeId: String,
    val name: String,
    val roleName: String? = null,
    val period: PayPeriod,
    val orderCount: Int = 0,
    val shiftCount: Int = 0,
    val accrued: Long = 0,
    val paidOut: Long = 0,
    val carried: Long = 0,
    val payout: Long = 0,
    val scheme: PayScheme? = null,
    val payouts: List<PayoutRecord> = emptyList(),
    val trace: Trace? = null,
)
