package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Payout schedule of an employee: the `schedule` mode and an optional `payday`.
 */
@Serializable
data class PayoutScheduleBody(val schedule: String, val payday: Int?)
