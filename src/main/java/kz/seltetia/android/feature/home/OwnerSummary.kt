package kz.seltetia.android.feature.home

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kz.seltetia.android.core.designsystem.TazaBar
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.DayShift
import kz.seltetia.android.core.network.Payday
import kz.seltetia.android.core.network.PeriodReport
import kz.seltetia.android.core.network.ReportResponse
import kz.seltetia.android.core.network.ShiftsResponse

/**
 * Сводка владельца: снапшот дня, недельная шкала графика, расчёты.
 */

data class OwnerSummary(
    val day: String,
    val report: ReportResponse,
    val month: PeriodReport,
    val monthPeriod: Period,
    val chart: PeriodReport,
    val chartPeriod: Period,
    val previousMonthToDate: Long,
    val cashDiff: Long?,
    val dayShifts: List<DayShift> = emptyList(),
    val paidOut: Long = 0,
    /** Предстоящие выплаты. */
    val paydays: List<Payday> = emptyList(),
) {
    /** % роста выручки месяца к тем же дням прошлого месяца. */
    val growthPercent: Int?
        get() = if (previousMonthToDate <= 0) null
        else ((month.revenue - previousMonthToDate).toDouble() / previousMonthToDate * 100).roundToInt()
            .takeIf { it != 0 }

    /** Маржа = profit / выручка. */
    val marginPercent: Int?
        get() = if (report.report.revenue <= 0 || report.report.profit <= 0) null
        else (report.report.profit.toDouble() / report.report.revenue * 100).roundToInt()

    /** Доля оплаченных заказов. */
    val paidRatio: Double?
        get() = if (report.report.orderCount <= 0) null
        else max(report.report.orderCount - report.pending.count, 0).toDouble() /
            report.report.orderCount

    /** «оплачено N из M». */
    val paidBadge: String?
        get() = if (report.report.orderCount <= 0) null
        else "оплачено ${max(report.report.orderCount - report.pending.count, 0)} из ${report.report.orderCount}"

    /** Выручка по дням графика. */
    private val revenueByDay: Map<String, Long> by lazy {
        // Dates are compared as strings elsewhere, so keys must be ISO "yyyy-MM-dd" for ordering
        // to hold.
        chart.byDay.associate { it.date to it.revenue }
    }

    /** Число заказов по дням графика. */
    private val ordersByDay: Map<String, Int> by lazy {
        chart.byDay.associate { it.date to it.orderCount }
    }

    /** Недели-контейнеры графика (пн–вс, из chartPeriod). */
    val weekStarts: List<String>
        get() = weekStarts(chartPeriod.from, chartPeriod.to)

    /**
     * Бары одной недели, пн–вс целиком: дни вне chartPeriod
     * приглушены.
     */
    fun dayBars(weekStart: String): List<TazaBar> {
        // Index i matches weekdayNames because days() always starts on Monday when the date
        // parses.
        return days(weekStart).mapIndexed { i, day ->
            TazaBar(
                id = day,
                label = weekdayNames[i],
                value = revenueByDay[day] ?: 0L,
                isFuture = day > chartPeriod.to || day < chartPeriod.from,
            )
        }
    }

    /** Неделя, выбранная по умолчанию: та, в которую попадает конец chartPeriod. */
    val defaultSelectedWeek: String?
        get() {
            // If the end date cannot be parsed, the last computed week is used, or null when there
            // are no weeks.
            val to = BusinessDate.date(chartPeriod.to) ?: return weekStarts.lastOrNull()
            return BusinessDate.string(BusinessDate.weekStart(to))
        }

    fun weekBefore(start: String): String? {
        val i = weekStarts.indexOf(start)
        // For an unknown start indexOf gives -1, and getOrNull(-2) is null, so no separate check
        // is needed.
        return weekStarts.getOrNull(i - 1)
    }

    fun weekAfter(start: String): String? {
        val i = weekStarts.indexOf(start)
        // Without this check an unknown start (-1) would return the first week through
        // getOrNull(0).
        return if (i >= 0) weekStarts.getOrNull(i + 1) else null
    }

    /**
     * Заголовок недели от её понедельника до последнего дня. Внутри месяца
     * начало — одним числом, через границу месяца — обе даты полностью.
     */
    fun weekTitle(start: String): String {
        // days() returns a single element for an unparsable start, so end equals start and the
        // same-month branch is taken.
        val end = days(start).lastOrNull() ?: return BusinessDate.title(start)
        // The first seven characters are "yyyy-MM", so this compares year and month. Inside one
        // month the title is "3–9 <month>"; across a boundary both ends are written in full.
        return if (start.take(7) == end.take(7)) {
            "${start.takeLast(2).toIntOrNull() ?: 0}–${BusinessDate.shortDay(end)}"
        } else {
            "${BusinessDate.shortDay(start)} – ${BusinessDate.shortDay(end)}"
        }
    }

    /** Выручка недели (сумма по семи дням — пустые дни = 0). */
    fun weekRevenue(start: String): Long =
        days(start).sumOf { revenueByDay[it] ?: 0L }

    fun weekOrders(start: String): Int {
        return days(start).sumOf { ordersByDay[it] ?: 0 }
    }

    /**
     * Рост недели к прошлой. Null — нет прошлой недели, нет выручки в одной
     * из них, неделя выходит за chartPeriod или рост округлился до нуля.
     */
    fun weekGrowth(start: String): Int? {
        val lastWeek = weekBefore(start) ?: return null
        val end = days(start).lastOrNull() ?: return null
        // A week that runs past the end of chartPeriod is partial, and comparing it to a full week
        // would understate growth.
        if (end > chartPeriod.to) return null
        val prev = weekRevenue(lastWeek)
        val cur = weekRevenue(start)
        // Growth is undefined when either week is empty, and a zero previous week would divide by
        // zero.
        if (prev <= 0 || cur <= 0) return null
        return ((cur - prev).toDouble() / prev * 100).roundToInt().takeIf { it != 0 }
    }

    /** Число пунктов «Требует внимания». */
    val attentionCount: Int
        get() = report.issues.size +
            (if (report.pending.count > 0) 1 else 0) +
            (if (cashDiff != null) 1 else 0)

    /** Tone заголовка секции — по худшему. */
    val attentionTone: TazaTone
        get() = when {
            // A cash mismatch of either sign ranks as Danger before any issue is checked.
            cashDiff != null -> TazaTone.Danger
            report.issues.any { it.isError } -> TazaTone.Danger
            else -> TazaTone.Warning
        }

    companion object {
        val weekdayNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

        /**
         * Понедельники недель, перекрывающих [from, to]; не более 60 недель.
         */
        fun weekStarts(from: String, to: String): List<String> {
            // Both ends are snapped to Monday, so a range from Wednesday to the next Tuesday gives
            // two weeks.
            var cur = BusinessDate.date(from)?.let { BusinessDate.weekStart(it) } ?: return emptyList()
            val end = BusinessDate.date(to)?.let { BusinessDate.weekStart(it) } ?: return emptyList()
            val out = mutableListOf<String>()
            // The cap of 60 weeks bounds the loop and the list size when the range is very long.
            while (!cur.isAfter(end) && out.size < 60) {
                out += BusinessDate.string(cur)
                cur = cur.plusDays(7)
            }
            return out
        }

        /** Дни пн..вс недели по её понедельнику строкой. */
        fun days(weekStart: String): List<String> {
            // An unparsable date gives a one-element list, and callers take lastOrNull of it.
            val mon = BusinessDate.date(weekStart) ?: return listOf(weekStart)
            return (0..6).map { BusinessDate.string(mon.plusDays(it.toLong())) }
        }

        private val monthsNominative = listOf(
            "январь", "февраль", "март", "апрель", "май", "июнь",
            "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
        )

        /** Первый день месяца по строке дня. */
        fun firstOfMonth(day: String): String = day.take(7) + "-01"

        /** Обрезка периода до даты открытия. */
        fun clampPeriod(period: Period, startedOn: String?): Period =
            if (startedOn != null && period.from < startedOn) Period(startedOn, period.to) else period

        /** Есть ли «вчера»: вчерашний день не раньше даты открытия. */
        fun hasYesterday(today: String, startedOn: String?): Boolean {
            // Without an opening date, or with an unparsable today, navigation to yesterday is
            // allowed.
            if (startedOn == null) return true
            val yesterday = BusinessDate.date(today)
                ?.minusDays(1)?.let { BusinessDate.string(it) } ?: return true
            // ISO date strings compare lexicographically in calendar order.
            return yesterday >= startedOn
        }

        /** Есть ли куда листать день назад. */
        fun canGoBefore(day: String, startedOn: String?): Boolean =
            startedOn == null || day > startedOn

        /**
         * Мелкие факты смены через « · »; для предстоящей смены — null.
         */
        fun shiftFacts(shift: DayShift): String? {
            // An upcoming shift has no facts yet; the list always holds at least the order count,
            // so the result is never empty otherwise.
            if (shift.isUpcoming) return null
            return listOfNotNull(
                "${shift.orderCount} маш.",
                shift.people.takeIf { it > 0 }?.let { "$it чел." },
                shift.paidOut?.takeIf { it != 0L }?.let { "выдано ${MoneyText.format(it)}" },
            ).joinToString(" · ")
        }

        /** Подпись будущей/ещё не открытой смены. */
        fun upcomingLabel(shift: DayShift, now: Instant): String =
            if (shift.startsAt.isAfter(now)) {
                "с " + BusinessDate.time(shift.startsAt)
            } else {
                "не открыта"
            }

        /** Денежная сумма со знаком «+» для положительных значений. */
        fun signedMoney(value: Long): String =
            if (value > 0) "+" + MoneyText.format(value) else MoneyText.format(value)

        /** Часы строки списка: готовая метка или время начала. */
        fun shiftHours(shift: DayShift): String =
            shift.plannedHours ?: BusinessDate.time(shift.startsAt)

        /** Комментарий выплаты зарплаты:
         * «Оклад за <месяц> <год>». */
        fun salaryComment(month: String): String {
            // An unparsable month is put in the comment as given instead of failing.
            val date = BusinessDate.date(month) ?: return "Оклад за $month"
            // monthValue is 1..12 and the list is indexed from 0.
            return "Оклад за ${monthsNominative[date.monthValue - 1]} ${date.year}"
        }

        /** Те же дни прошлого месяца: с 1-го по тот же день
         * (не дальше конца месяца). */
        fun previousMonthToDate(day: String): Period {
            val date = BusinessDate.date(day) ?: return Period(day, day)
            val previous = YearMonth.from(date).minusMonths(1)
            val first = previous.atDay(1)
            val last = previous.atEndOfMonth()
            // Clamping to the previous month's length maps a late day onto its last day: for 31
            // March the range is 1–29 February in a leap year, 1–28 otherwise.
            val sameDay = previous.atDay(minOf(date.dayOfMonth, previous.lengthOfMonth()))
            // sameDay is never past last, so this minOf only repeats the clamp above.
            val end = minOf(sameDay, last)
            return Period(BusinessDate.string(first), BusinessDate.string(end))
        }

        /** Касса = Σ diff смен, закрытых в данный бизнес-день; ноль — null. */
        fun cashDiff(response: ShiftsResponse, day: String, dayStart: Int = 0): Long? =
            response.history
                .filter { shift ->
                    val close = shift.closedAt ?: return@filter false
                    // A shift counts for the business day its close falls in after shifting by
                    // dayStart, so a shift closed just after midnight can belong to the previous
                    // day's cash.
                    BusinessDate.string(BusinessDate.businessDay(close, dayStart)) == day
                }
                .sumOf { it.diff }
                .takeIf { it != 0L }
    }
}

/** Weekday label for the given date (Monday first). */
fun weekdayLabel(date: LocalDate): String =
  OwnerSummary.weekdayNames[(date.dayOfWeek.value - 1).coerceIn(0, 6)]

/** "+12%" / "−5%" — signed percent with the unicode minus sign for non-positive values. */
fun signedPercent(value: Int): String =
  if (value > 0) "+$value%" else "\u2212${abs(value)}%"
