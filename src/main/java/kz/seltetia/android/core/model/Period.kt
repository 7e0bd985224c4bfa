package kz.seltetia.android.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

/**
 * Выбранный период. [from]/[to] — бизнес-дни, опционально сужённые
 * временем (fromTime/toTime). fromTime==null то же что дни.
 */
data class Period(
    val from: String,
    val to: String,
    val fromTime: String? = null,
    val toTime: String? = null,
) {
    /** Период с часами — сужение дня до интервала. */
    val hasTime: Boolean get() = fromTime != null || toTime != null

    /** Заголовок периода; для периода с часами — даты вместе со временем. */
    val title: String
        get() {
            // With hours set, the dates are printed dotted, or raw when they do not parse, and a
            // missing time leaves an empty slot.
            if (hasTime) {
                val fd = BusinessDate.date(from)?.let(BusinessDate::dotted) ?: from
                val td = BusinessDate.date(to)?.let(BusinessDate::dotted) ?: to
                return "$fd ${fromTime ?: ""} \u2014 $td ${toTime ?: ""}"
            }
            // A single-day period gets one title instead of a range.
            if (from == to) return BusinessDate.title(from)
            return "${BusinessDate.title(from)} \u2014 ${BusinessDate.title(to)}"
        }

    /** Query-параметры периода: from, to и, если заданы, fromTime/toTime. */
    val query: Map<String, String>
        get() = buildMap {
            put("from", from)
            put("to", to)
            fromTime?.let { put("fromTime", it) }
            toTime?.let { put("toTime", it) }
        }

    /** Стабильный ключ — разные сужения одного дня дают разные ключи. */
    val key: String get() = listOfNotNull(from, fromTime, to, toTime).joinToString("_")

    /** Без времени from ≤ to; с временем конец строго позже начала. */
    val isValid: Boolean
        get() {
            // Dates are compared as strings, which only orders correctly if both have the same
            // fixed-width format.
            if (!hasTime) return from <= to
            val s = startInstant() ?: return false
            // An unparsable end date makes a timed period invalid instead of throwing.
            val e = endInstant() ?: return false
            return e.isAfter(s)
        }

    /** Ровно один календарный месяц, без сужения часами. */
    val isCalendarMonth: Boolean
        get() {
            if (hasTime) return false
            val anchor = BusinessDate.date(from) ?: return false
            // Equality with the month built from the start date means from is the first day and to
            // is the last day of that same month.
            return this == Companion.month(anchor)
        }

    /** Период закончился до [today]; сегодняшний день не считается прошедшим. */
    fun hasEnded(today: LocalDate = BusinessDate.today()): Boolean =
        to < BusinessDate.string(today)

    /** Перевести дневной период в период с часами: от часа [dayStart] дня
     *  from до того же часа дня после to (to инклюзивный). Период с
     *  часами возвращает себя. */
    fun timed(dayStart: Int): Period {
        if (hasTime) return this
        // The day after to becomes the exclusive end, e.g. 2024-03-31 with dayStart 6 becomes
        // 2024-04-01 at the same hour.
        val nextDay = BusinessDate.date(to)?.plusDays(1)?.let(BusinessDate::string) ?: to
        val ds = BusinessDate.clock(dayStart)
        return Period(from, nextDay, fromTime = ds, toTime = ds)
    }

    /** Сузить период с часами обратно до перекрываемых бизнес-дней.
     *  Дневной период возвращает себя. */
    fun untimed(dayStart: Int): Period {
        if (!hasTime) return this
        // An unparsable bound falls back to a day period whose end is never before from.
        val s = startInstant() ?: return Period(from, maxOf(from, to))
        val e = endInstant() ?: return Period(from, maxOf(from, to))
        // Конец исключающий — берём миллисекунду раньше, но не раньше начала.
        val end = BusinessDate.businessDay(maxOf(e.minusMillis(1), s), dayStart)
        // Each instant is mapped to its business day through dayStart, so early hours before
        // dayStart can land on the previous day.
        return Period(BusinessDate.string(BusinessDate.businessDay(s, dayStart)), BusinessDate.string(end))
    }

    // Границы периода как моменты; без времени — полночь.
    private fun startInstant(): Instant? =
        BusinessDate.date(from)?.let { BusinessDate.at(it, fromTime ?: "00:00") }

    /**
     * A missing time counts as midnight, the same as in startInstant.
     */
    private fun endInstant(): Instant? =
        BusinessDate.date(to)?.let { BusinessDate.at(it, toTime ?: "00:00") }

    companion object {
        /** Календарный месяц, содержащий [date] (по умолчанию текущий). */
        fun month(date: LocalDate = BusinessDate.today()): Period {
            // YearMonth handles the month length, so February and leap years need no special case.
            val ym = YearMonth.from(date)
            return Period(
                BusinessDate.string(ym.atDay(1)),
                BusinessDate.string(ym.atEndOfMonth()),
            )
        }

        /** Один бизнес-день [date] (по умолчанию сегодняшний). */
        fun day(date: LocalDate = BusinessDate.today()): Period {
            val s = BusinessDate.string(date)
            // A single day has equal from and to, so title shows one date.
            return Period(s, s)
        }
    }
}
