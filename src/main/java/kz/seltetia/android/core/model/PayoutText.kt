/*
 * Holds the Russian interface texts for payout settings and payout history, and turns a schedule,
 * a payday or a payout record into short display lines. Every day in these lines goes through
 * dayShort, so it expects date strings laid out as yyyy-MM-dd.
 */
package kz.seltetia.android.core.model

import java.time.Instant
import kz.seltetia.android.core.network.PayoutRecord

object PayoutText {
    const val SCHEDULE = "Когда платим"
    const val SCHEDULE_HINT = "После смены — заработанное за смену выдают сразу, и сводка дня показывает это расходом. Раз в месяц — зарплата в конце месяца, в сводку дня оклад не попадает"
    const val MONTH = "Раз в месяц"
    const val PAYDAY = "День выплаты оклада"
    const val PAYDAY_HINT = "В этот день сводка напомнит, кому и сколько отдать. Если в месяце нет такого числа — в последний день"
    const val PAYDAY_NONE = "Не задан"
    const val SHIFT = "После смены"

    fun paydayOf(day: Int) = "$day-го числа"

    // Варианты дня выплаты: «не задан» и числа с 1 по 31.
    val paydayOptions: List<Pair<Int?, String>> =
        listOf<Pair<Int?, String>>(null to PAYDAY_NONE) + (1..31).map { it to paydayOf(it) }

    /**
     * The "shift" schedule wins whatever the payday is; a null, zero or negative payday falls back
     * to the monthly label, so summary("month", 0) gives MONTH.
     */
    fun summary(schedule: String, payday: Int?) = when {
        schedule == "shift" -> SHIFT
        payday != null && payday > 0 -> "оклад $payday-го"
        else -> MONTH
    }

    const val PAYOUTS_TITLE = "Выдано"
    const val PAYOUTS_EMPTY = "За этот месяц ещё ничего не выдавали"
    const val CONFIRM_RECEIVED = "Получил"

    /**
     * Takes characters 8–9 as the day and 5–6 as the month; a string shorter than ten characters
     * is returned unchanged.
     */
    fun dayShort(day: String): String =
        if (day.length >= 10) "${day.substring(8, 10)}.${day.substring(5, 7)}" else day

    /**
     * A null or empty comment is dropped by listOfNotNull, so the line shows only the day, with no
     * trailing separator.
     */
    fun payoutLine(record: PayoutRecord): String = listOfNotNull(dayShort(record.date), record.comment?.takeIf { it.isNotEmpty() })
        .joinToString(" · ")

    /** День получения, а не момент. */
    fun received(at: Instant): String = "получил ${dayShort(BusinessDate.string(at))}"
}
