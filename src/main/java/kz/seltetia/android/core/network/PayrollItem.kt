package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * A single employee's payroll line: order count, revenue and the payout breakdown.
 * Every field after `name` is optional and defaults to zero / `null`.
 */
@Serializable
data class PayrollItem(
    val employeeId: String,
    val name: String,
    val orderCount: Int = 0,
    val revenue: Long = 0,
    val accrued: Long = 0,
    val advancesTotal: Long = 0,
    val carried: Long = 0,
    val payout: Long = 0,
    /** Optional accrual breakdown, see [Trace]. */
    val trace: Trace? = null,
)
