// Local replacement of the app's backend (written from the client's calls): pay schemes, accruals, money and payroll.
package kz.seltetia.stubs

import java.time.Instant
import java.time.LocalDate
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.*

/** Asked hours of a period, as instants from its start up to (not including) its end. */
typealias Hours = OpenEndRange<Instant>

/** The instant business day [d] starts at: the wash's day start on that date. */
fun State.startOf(t: Tenant, d: LocalDate): Instant = BusinessDate.at(d, BusinessDate.clock(t.dayStart))!!

/** Whether the whole of the days [from]..[to] lies in the period: its days, or its [hours] when asked. */
fun State.covers(t: Tenant, from: LocalDate, to: LocalDate, period: Pair<LocalDate, LocalDate>, hours: Hours?): Boolean =
    if (hours == null) from >= period.first && to <= period.second
    else startOf(t, from) >= hours.start && startOf(t, to.plusDays(1)) <= hours.endExclusive

/** Orders of the period: by business day, or by the exact [hours] when asked. */
fun State.periodOrders(t: Tenant, from: LocalDate, to: LocalDate, hours: Hours?): List<Order> =
    if (hours == null) ordersOn(t, from, to) else liveOrders(t).filter { it.feed.performedAt in hours }

/** Basis points of an amount, rounded half up. */
fun bp(amount: Long, points: Int): Long = Math.floorDiv(amount * points + 5000, 10000L)

fun pct(points: Int) = if (points % 100 == 0) "${points / 100}%" else "${points / 100.0}%"

fun Order.isPaid() = feed.status == "paid"

/** Takings of paid orders by cash / kaspi / card; other methods are not cash-desk money. */
fun takings(list: List<Order>) = list.filter { it.isPaid() }.fold(CashByMethod()) { acc, o ->
    val p = o.feed.payments
    val t = o.feed.total
    when {
        p != null -> CashByMethod(acc.cash + p.cash, acc.kaspi + p.kaspi, acc.card + p.card)
        o.feed.paymentMethod == "cash" -> acc.copy(cash = acc.cash + t)
        o.feed.paymentMethod == "kaspi" -> acc.copy(kaspi = acc.kaspi + t)
        o.feed.paymentMethod == "card" -> acc.copy(card = acc.card + t)
        else -> acc
    }
}

fun Tenant.employee(id: String) = employees.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: notFound("сотрудник")
fun Tenant.role(e: Employee) = roles.firstOrNull { it.id == e.roleId }

/** The scheme in force on [day] and where it comes from; a personal scheme wins over the role's when entered later. */
fun Tenant.scheme(e: Employee, day: LocalDate): Pair<PayScheme, String>? {
    val d = day.toString()
    val personal = e.schemes.filter { it.validFrom <= d }.maxByOrNull { it.validFrom }
    val byRole = role(e)?.schemes?.filter { it.validFrom <= d }?.maxByOrNull { it.validFrom }
    return when {
        personal != null && (byRole == null || personal.validFrom >= byRole.validFrom) -> personal to "personal"
        byRole != null -> byRole to "role"
        else -> null
    }
}

fun State.shiftOrders(s: WorkShift) = orders.filter { it.shiftId == s.id && it.feed.deletedAt == null }

private fun bonus(b: BonusRule, revenue: Long, cars: Int): Long? {
    val metric = if (b.metric == BonusRule.METRIC_CARS) cars.toLong() else revenue
    if (metric < b.threshold || (b.threshold == 0L && metric == 0L)) return null
    if (b.reward != BonusRule.REWARD_PERCENT) return b.value
    val base = if (b.base == BonusRule.BASE_OVER && metric == revenue) revenue - b.threshold else revenue
    return bp(base, b.value.toInt())
}

/**
 * What [e] earned from [from] to [to] (or in the one shift [only]) as a trace whose children add up to it. With [hours],
 * only the orders and the shifts opened inside them count.
 */
fun State.accrual(t: Tenant, e: Employee, from: LocalDate, to: LocalDate, only: WorkShift? = null, hours: Hours? = null): Trace {
    val parts = mutableListOf<Trace>()
    val own = (if (only != null) shiftOrders(only) else periodOrders(t, from, to, hours)).filter { it.isPaid() && it.feed.employeeId == e.id }
    for (o in own) {
        val points = t.scheme(e, day(t, o.feed.performedAt))?.first?.percentBp ?: 0
        // A free wash (a rewash or a free promo, total 0) earns on its list price when the settings say so.
        val free = o.feed.total == 0L && (if (o.feed.isRewash) t.payRewash else t.payFreePromo)
        val base = if (free) o.items.sumOf { it.price * it.qty } else o.feed.total
        if (points > 0 && base > 0) parts += Trace("Машина ${o.feed.plate.orEmpty()}: ${pct(points)} от $base ₸", bp(base, points),
            source = TraceSource("order", o.feed.id, o.feed.performedAt.toString()))
    }
    val worked = (only?.let(::listOf) ?: shifts.filter { it.tenantId == t.id && (hours?.contains(it.openedAt) ?: (it.businessDate in from..to)) })
        .filter { e.id in it.members }
    for (s in worked) {
        val sc = t.scheme(e, s.businessDate)?.first ?: continue
        val list = shiftOrders(s)
        val revenue = paidRevenue(list)
        val src = TraceSource("shift", s.id, s.businessDate.toString())
        val pay = s.templateId?.let { sc.shiftPayByTemplate[it] } ?: sc.shiftPay
        if (pay > 0) parts += Trace("Ставка за смену ${s.businessDate}", pay, source = src)
        if (sc.shiftPercentBp > 0) parts += Trace("${pct(sc.shiftPercentBp)} от кассы смены $revenue ₸", bp(revenue, sc.shiftPercentBp), source = src)
        sc.bonuses.filter { it.isPerShift }.forEach { b -> bonus(b, revenue, list.size)?.let { parts += Trace("Бонус за смену", it, source = src) } }
    }
    if (only == null) {
        worked.groupBy { it.businessDate }.forEach { (d, list) ->
            val sc = t.scheme(e, d)?.first ?: return@forEach
            val dayOrders = list.flatMap(::shiftOrders)
            sc.bonuses.filter { !it.isPerShift }.forEach { b ->
                bonus(b, paidRevenue(dayOrders), dayOrders.size)?.let { parts += Trace("Бонус за день $d", it, source = TraceSource("shift", list.first().id, d.toString())) }
            }
        }
        // The monthly salary of each whole calendar month in the period; a day or a part of a month has none.
        val months = generateSequence(from.withDayOfMonth(1)) { it.plusMonths(1) }.takeWhile { it <= to }
            .filter { covers(t, it, it.plusMonths(1).minusDays(1), from to to, hours) }.toList()
        val salary = months.sumOf { t.scheme(e, it.plusMonths(1).minusDays(1))?.first?.salary ?: 0 }
        if (salary > 0) parts += Trace("Оклад", salary, source = t.scheme(e, months.last().plusMonths(1).minusDays(1))?.first?.let { TraceSource("rate", it.id, it.validFrom) })
    }
    return Trace(e.name, parts.sumOf { it.value }, children = parts)
}

fun State.moneyOf(t: Tenant, e: Employee, from: LocalDate, to: LocalDate, hours: Hours? = null) =
    money.filter { it.tenantId == t.id && it.employeeId == e.id && covers(t, it.date, it.date, from to to, hours) }

/** Money given out in the period, less repayments. */
fun given(list: List<Money>) = list.sumOf { if (it.kind == "repayment") -it.amount else it.amount }

/** Debt carried from the closed month just before [from] (a positive number). */
fun State.carried(t: Tenant, e: Employee, from: LocalDate): Long =
    closed.firstOrNull { it.tenantId == t.id && it.to == from.minusDays(1) }
        ?.payroll?.items?.firstOrNull { it.employeeId == e.id }?.payout?.takeIf { it < 0 }?.let { -it } ?: 0

fun State.payrollItem(t: Tenant, e: Employee, from: LocalDate, to: LocalDate, hours: Hours? = null): PayrollItem {
    val trace = accrual(t, e, from, to, hours = hours)
    val own = periodOrders(t, from, to, hours).filter { it.feed.employeeId == e.id }
    val advances = given(moneyOf(t, e, from, to, hours))
    val carried = carried(t, e, from)
    return PayrollItem(e.id, e.name, own.size, paidRevenue(own), trace.value, advances, carried, trace.value - advances - carried, trace)
}

fun State.payroll(t: Tenant, from: LocalDate, to: LocalDate, hours: Hours? = null): PayrollResponse {
    closed.firstOrNull { it.tenantId == t.id && it.from == from && it.to == to && hours == null }?.let { return it.payroll }
    val items = t.employees.map { payrollItem(t, it, from, to, hours) }
        .filter { it.accrued != 0L || it.advancesTotal != 0L || it.carried != 0L || it.orderCount > 0 }
    return PayrollResponse(PeriodBody(from.toString(), to.toString()), null, items,
        PayrollTotals(items.sumOf { it.accrued }, items.sumOf { it.advancesTotal }, items.sumOf { it.payout }))
}
