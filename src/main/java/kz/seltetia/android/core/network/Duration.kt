package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Время мойки: среднее (null — не посчитано) по counted машинам из total. */
@Serializable
data class Duration(
    val averageMs: Int? = null,
    val counted: Int = 0,
    val total: Int = 0,
)
