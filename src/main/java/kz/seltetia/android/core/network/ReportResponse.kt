package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Обёртка серверного ответа с отчётом.
 * Контракт: `{ report: ..., issues: [...], pending: {...}, serverTime: ... }`.
 */
@Serializable
data class ReportResponse(
    val report: PeriodReport,
    val issues: List<IntegrityIssue> = emptyList(),
    val pending: PendingOrders = PendingOrders(),
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
