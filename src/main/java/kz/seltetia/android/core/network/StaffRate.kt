package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Ставка сотрудника. */
@Serializable
data class StaffRate(
    val id: String,
    val employeeId: String,
    val percentBp: Int = 0,
    val salary: Long = 0L,
    val validFrom: String,
)
