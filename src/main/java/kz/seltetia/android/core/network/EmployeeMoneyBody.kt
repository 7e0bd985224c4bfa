/*
 * Serializable pair of a kind string and a Long amount, both required fields.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeMoneyBody(
    val kind: String,
    val amount: Long,
)
