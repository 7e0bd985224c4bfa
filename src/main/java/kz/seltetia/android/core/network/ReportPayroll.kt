/*
 * Holds payroll items and three totals; missing fields decode as empty or zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ReportPayroll(
    val items: List<PayrollItem> = emptyList(),
    val totalAccrued: Long = 0,
    val totalAdvances: Long = 0,
    val totalPayout: Long = 0,
)
