/*
 * Serializable closed period with string bounds, a closing Instant and Long totals.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Absent totals decode as 0L; closedAt goes through InstantSerializer.
 */
@Serializable
data class ClosedPeriod(
    val id: String,
    val from: String,
    val to: String,
    @Serializable(with = InstantSerializer::class) val closedAt: Instant,
    val revenue: Long = 0L,
    val payrollTotal: Long = 0L,
    val expensesTotal: Long = 0L,
    val profit: Long = 0L,
)
