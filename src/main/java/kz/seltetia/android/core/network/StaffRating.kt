package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Сводная оценка сотрудника. */
@Serializable
data class StaffRating(
    val average: Double? = null,
    val count: Int = 0,
)
