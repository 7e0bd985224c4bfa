package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Прозрачность расчёта метрик отчёта. Все трейсы обязательны.
 */
@Serializable
data class ReportTraces(
    val revenue: Trace,
    val payroll: Trace,
    val expenses: Trace,
    val profit: Trace,
    val averageCheck: Trace,
)
