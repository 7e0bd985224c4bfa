/*
 * Serializable wrapper for a list of employee id strings, visible only within its module.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class EmployeeIdsBody(
    val employeeIds: List<String>,
)
