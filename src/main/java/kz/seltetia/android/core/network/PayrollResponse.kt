/*
 * Serializable payroll response; every field except period has a default, so it may be absent from
 * the input.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only period lacks a default, so decoding fails when it is missing; both Instant fields go
 * through InstantSerializer.
 */
@Serializable
data class PayrollResponse(
    val period: PeriodBody,
    @Serializable(with = InstantSerializer::class)
    val closedAt: Instant? = null,
    val items: List<PayrollItem> = emptyList(),
    val totals: PayrollTotals = PayrollTotals(),
    /** Серверное время на момент ответа. */
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
