/*
 * Serializable data record that pairs an employeeId with its percentBp, salary and validFrom
 * values.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RateBody(
    val employeeId: String,
    val percentBp: Int,
    val salary: Long,
    val validFrom: String,
)
