/*
 * Serializable request body that pairs an employee id with a Long amount for a shift payout.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftPayoutBody(
    val employeeId: String,
    val amount: Long,
)
