/*
 * Request body for recording an advance: employee, amount, date and an optional comment.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AdvanceBody(
    val employeeId: String,
    val amount: Long,
    val date: String,
    val comment: String? = null,
)
