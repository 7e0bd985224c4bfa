package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Окно смены: шаблон, его период, счётчики машин и необязательные
 * выручка и смена.
 */
@Serializable
data class ShiftWindow(
    val templateId: String,
    val name: String,
    val startsAt: String = "",
    val endsAt: String = "",
    val period: ShiftWindowPeriod,
    val cars: Int = 0,
    val pending: Int = 0,
    val revenue: Long? = null,
    val shift: ShiftWindowShift? = null,
) {
    /** Первые пять символов начала и конца, через тире. */
    val hours: String get() = "${startsAt.take(5)}–${endsAt.take(5)}"
}
