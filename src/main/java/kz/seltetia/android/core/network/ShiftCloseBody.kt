package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Тело закрытия смены. */
@Serializable
data class ShiftCloseBody(
    val cashActual: Long,
    val kaspiActual: Long,
    val cardActual: Long,
    val comment: String? = null,
)
