/*
 * Serializable plan entry that links a date string to a template id and the ids of the employees
 * assigned to it.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftPlanEntry(
    val date: String,
    val templateId: String,
    val employeeIds: List<String> = emptyList(),
    val byOwner: Boolean = false,
    val mine: Boolean = false,
    val setByName: String? = null,
)
