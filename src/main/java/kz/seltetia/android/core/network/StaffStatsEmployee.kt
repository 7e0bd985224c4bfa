/*
 * Per-employee staff statistics. When the server omits duration, rating or byClass, they decode as
 * empty default values.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffStatsEmployee(
    val employeeId: String,
    val name: String,
    val isActive: Boolean = true,
    val duration: Duration = Duration(),
    val rating: StaffRating = StaffRating(),
    val byClass: List<ClassDuration> = emptyList(),
)
