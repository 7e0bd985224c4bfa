package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/** Итог дня: смены и выплаты. */
@Serializable
data class SummaryDayResponse(
    val date: String,
    val startedOn: String? = null,
    val multiShift: Boolean = false,
    val shifts: List<DayShift> = emptyList(),
    val paidOut: Long? = null,
    val paydays: List<Payday> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)
