/*
 * Models one period's sales report for kotlinx.serialization, nesting payment, method, daily,
 * payroll, expense and trace breakdowns.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Only period and traces lack defaults, so decoding fails without them; other absent fields become
 * zero or empty.
 */
@Serializable
data class PeriodReport(
    val period: PeriodBody,
    val orderCount: Int = 0,
    val revenue: Long = 0,
    val averageCheck: Long = 0,
    val byPayment: ByPayment = ByPayment(),
    val byMethod: List<MethodTotal> = emptyList(),
    val byDay: List<ByDay> = emptyList(),
    val payroll: ReportPayroll = ReportPayroll(),
    val expensesTotal: Long = 0,
    val expensesByCategory: List<ExpenseCategoryTotal> = emptyList(),
    val profit: Long = 0,
    val traces: ReportTraces,
)
