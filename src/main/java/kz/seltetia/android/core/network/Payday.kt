/*
 * Serializable record of one employee's pay for a month, defaulting to zero amounts and not
 * received.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class Payday(
    val employeeId: String,
    val name: String,
    val month: String,
    val salary: Long = 0,
    val paid: Long = 0,
    val received: Boolean = false,
) {
    /**
     * Computed on each read and not serialized; negative when paid exceeds salary.
     */
    val rest: Long get() = salary - paid
}
