package kz.seltetia.android.core.model

import kotlin.math.roundToInt

// Длительность: единый вид на всех экранах.

object DurationText {
    private const val NBSP = '\u00A0'

    /**
     * Из миллисекунд — «42 мин», «2 ч», «1 ч 15 мин».
     * Округляем до ближайшей минуты.
     */
    fun format(milliseconds: Int?): String? {
        val ms = milliseconds ?: return null
        // Rounds half up: 89 999 ms is 1.49999 minutes and gives "1 мин"; 90 000 ms gives "2 мин".
        val total = (ms / 60_000.0).roundToInt()
        if (total < 60) return "$total${NBSP}мин"
        val h = total / 60
        val m = total % 60
        // 75 minutes gives "1 ч 15 мин"; 120 minutes gives "2 ч" without a zero-minute tail.
        return if (m == 0) "$h${NBSP}ч" else "$h${NBSP}ч ${m}${NBSP}мин"
    }
}
