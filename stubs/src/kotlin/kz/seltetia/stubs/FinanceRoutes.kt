// Local replacement of the app's backend (written from the client's calls): payroll, money, my pay, advances, expenses, reports.
package kz.seltetia.stubs

import java.time.Instant
import java.time.LocalDate
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.*

/** Business days of the asked period (a period with hours is widened to the days it touches). */
fun Call.days(): Pair<LocalDate, LocalDate> {
    val p = Period(query["from"].orEmpty(), query["to"].orEmpty(), query["fromTime"], query["toTime"]).untimed(tenant.dayStart)
    val from = BusinessDate.date(p.from) ?: invalid("from", "Укажите начало периода.")
    val to = BusinessDate.date(p.to) ?: invalid("to", "Укажите конец периода.")
    if (to < from) invalid("to", "Конец периода раньше начала.")
    return from to to
}

/** The asked hours when fromTime/toTime are given (call after [days], which checks the dates); null for whole days. */
fun Call.hours(): Hours? {
    if (query["fromTime"] == null && query["toTime"] == null) return null
    val start = BusinessDate.at(BusinessDate.date(query["from"].orEmpty())!!, query["fromTime"] ?: "00:00") ?: invalid("fromTime", "Неверное время.")
    val end = BusinessDate.at(BusinessDate.date(query["to"].orEmpty())!!, query["toTime"] ?: "00:00") ?: invalid("toTime", "Неверное время.")
    return start..<end
}

fun Money.record() = PayoutRecord(id, kind, date.toString(), amount, comment, receivedAt)

/** Monthly templates become expenses on their day, from the month they were made up to today. */
fun State.materialize(t: Tenant, today: LocalDate) {
    for (tpl in t.expenseTemplates.filter { it.isActive }) {
        var month = (templateSince.getOrPut(tpl.id) { today }).withDayOfMonth(1)
        while (month <= today) {
            val d = month.withDayOfMonth(tpl.dayOfMonth)
            if (d <= today && templateMonths.add(tpl.id + "|" + month)) {
                val type = t.categories.firstOrNull { it.id == tpl.categoryId }?.expenseType ?: "fixed"
                t.expenses += Expense(newId(), tpl.categoryId, tpl.category, tpl.amount, d.toString(), tpl.comment, type, true)
            }
            month = month.plusMonths(1)
        }
    }
}

fun Tenant.category(id: String?, name: String, type: String): ExpenseCategory =
    (id?.let { i -> categories.firstOrNull { it.id == i } ?: notFound("категория") }
        ?: categories.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
        ?: ExpenseCategory(newId(), name(name, 60), type).also { categories = categories + it })

fun Call.giveMoney(employeeId: String, kind: String, amount: Long, date: LocalDate = state.day(tenant, now), comment: String? = null): Reply {
    needFinance()
    val e = tenant.employee(employeeId)
    positive(amount)
    state.checkOpen(tenant, date)
    return created(Money(newId(), tenant.id, e.id, kind, date, amount, comment?.takeIf { it.isNotBlank() }).also { state.money += it }.id)
}

fun StubServer.financeRoutes() {
    route("GET", "/payroll", Gate.READ) { needFinance(); val (from, to) = days(); ok(state.payroll(tenant, from, to, hours()).copy(serverTime = now)) }
    route("POST", "/payroll/close", Gate.WRITE) {
        ownerOnly(); val t = tenant; val b = body<PeriodBody>()
        val from = BusinessDate.date(b.from) ?: invalid("from", "Неверная дата.")
        val to = BusinessDate.date(b.to) ?: invalid("to", "Неверная дата.")
        if (from.dayOfMonth != 1 || to != from.plusMonths(1).minusDays(1)) invalid("from", "Закрыть можно только целый календарный месяц.")
        if (to >= state.day(t, now)) fail(409, "conflict", "Месяц ещё не закончился.")
        if (state.closedOn(t, from)) fail(409, "conflict", "Этот месяц уже закрыт.")
        state.materialize(t, state.day(t, now))
        state.closed += ClosedMonth(newId(), t.id, from, to, now, state.payroll(t, from, to).copy(closedAt = now))
        ok(ClosePeriodResponse(now, now))
    }
    route("GET", "/payroll/periods", Gate.READ) {
        needFinance(); val t = tenant
        ok(ClosedPeriodsResponse(state.closed.filter { it.tenantId == t.id }.sortedByDescending { it.from }.map { c ->
            val revenue = state.paidRevenue(state.ordersOn(t, c.from, c.to))
            val exp = t.expenses.filter { it.date in c.from.toString()..c.to.toString() }.sumOf { it.amount }
            ClosedPeriod(c.id, c.from.toString(), c.to.toString(), c.closedAt, revenue, c.payroll.totals.accrued, exp, revenue - c.payroll.totals.accrued - exp)
        }))
    }
    route("POST", "/staff/employees/{id}/money", Gate.WRITE) {
        val b = body<kz.seltetia.android.core.network.EmployeeMoneyBody>()
        if (b.kind !in setOf("give", "repay")) invalid("kind", "Выберите: выдать или вернуть.")
        giveMoney(param("id"), if (b.kind == "repay") "repayment" else "advance", b.amount)
    }
    route("POST", "/staff/employees/{id}/salary-payouts", Gate.WRITE) { giveMoney(param("id"), "salary", body<AmountBody>().amount) }
    route("GET", "/me/pay", Gate.READ) {
        val t = tenant; val (from, to) = days()
        val e = user.employeeId?.let { id -> t.employees.firstOrNull { it.id == id } }
        ok(MyPayResponse(e?.takeIf { !user.isOwner }?.let {
            val item = state.payrollItem(t, e, from, to)
            EmployeePay(e.id, e.name, t.role(e)?.name, PayPeriod(from.toString(), to.toString()), item.orderCount,
                state.shifts.count { s -> s.tenantId == t.id && e.id in s.members && s.businessDate in from..to },
                item.accrued, item.advancesTotal, item.carried, item.payout, t.scheme(e, to)?.first,
                state.moneyOf(t, e, from, to).sortedBy { m -> m.date }.map { m -> m.record() }, item.trace)
        }, now))
    }
    route("POST", "/me/pay/payouts/{id}/received", Gate.WRITE) {
        val m = state.money.firstOrNull { it.id == param("id") && it.tenantId == tenant.id && it.employeeId == user.employeeId }
            ?: notFound("выплата")
        if (m.receivedAt == null) m.receivedAt = now
        mutated()
    }
    // ── advances ──
    route("GET", "/advances", Gate.READ) {
        needFinance(); val t = tenant; val (from, to) = days()
        val rows = state.money.filter { it.tenantId == t.id && it.date in from..to && it.kind in setOf("advance", "repayment") }.sortedByDescending { it.date }
        ok(AdvancesResponse(PeriodBody(from.toString(), to.toString()), rows.map {
            Advance(it.id, it.employeeId, t.employees.firstOrNull { e -> e.id == it.employeeId }?.name.orEmpty(), it.amount, it.date.toString(), it.comment, it.kind == "repayment")
        }, t.employees.filter { it.isActive }.map { NamedRef(it.id, it.name) }, now))
    }
    route("POST", "/advances", Gate.WRITE) {
        val b = body<AdvanceBody>()
        giveMoney(b.employeeId, "advance", b.amount, BusinessDate.date(b.date) ?: invalid("date", "Неверная дата."), b.comment)
    }
    route("DELETE", "/advances/{id}", Gate.WRITE) {
        needFinance()
        val m = state.money.firstOrNull { it.id == param("id") && it.tenantId == tenant.id && it.kind in setOf("advance", "repayment") }
            ?: notFound("запись")
        state.checkOpen(tenant, m.date); state.money -= m
        mutated()
    }
    // ── expenses ──
    route("GET", "/expenses", Gate.READ) {
        needFinance(); val t = tenant; val (from, to) = days()
        state.materialize(t, state.day(t, now))
        val rows = t.expenses.filter { it.date in from.toString()..to.toString() }.sortedByDescending { it.date }
        ok(ExpensesResponse(PeriodBody(from.toString(), to.toString()), rows, t.categories, t.expenseTemplates, now))
    }
    route("POST", "/expenses", Gate.WRITE) {
        needFinance(); val t = tenant
        val b = body<ExpenseBody>()
        val type = b.expenseType.lowercase().takeIf { it in setOf("fixed", "variable") } ?: invalid("expenseType", "Выберите тип расхода.")
        val d = BusinessDate.date(b.date) ?: invalid("date", "Неверная дата.")
        positive(b.amount)
        state.checkOpen(t, d)
        val c = t.category(b.categoryId, b.categoryName, type)
        val x = Expense(newId(), c.id, c.name, b.amount, d.toString(), b.comment?.takeIf { it.isNotBlank() }, type)
        t.expenses += x
        created(x.id)
    }
    route("DELETE", "/expenses/{id}", Gate.WRITE) {
        needFinance(); val t = tenant
        val x = t.expenses.firstOrNull { it.id == param("id") } ?: notFound("расход")
        state.checkOpen(t, LocalDate.parse(x.date)); t.expenses -= x
        mutated()
    }
    route("POST", "/expenses/templates", Gate.WRITE) {
        needFinance(); val t = tenant
        val b = body<ExpenseTemplateBody>()
        if (b.dayOfMonth !in 1..28) invalid("dayOfMonth", "День месяца — от 1 до 28.")
        positive(b.amount)
        val c = t.category(b.categoryId, b.category, "fixed")
        val x = ExpenseTemplate(newId(), c.id, c.name, b.amount, b.dayOfMonth, b.comment?.takeIf { it.isNotBlank() })
        t.expenseTemplates += x
        state.templateSince[x.id] = state.day(t, now)
        created(x.id)
    }
    route("PATCH", "/expenses/templates/{id}", Gate.WRITE) {
        needFinance(); val t = tenant; val active = body<ActivityBody>().isActive
        t.expenseTemplates = t.expenseTemplates.update(param("id"), "шаблон", { it.id }) { it.copy(isActive = active) }
        if (active) state.templateSince[param("id")] = state.day(t, now)
        mutated()
    }
    // ── report ──
    route("GET", "/reports", Gate.READ) {
        needFinance(); val t = tenant; val (from, to) = days(); val hours = hours(); val list = state.periodOrders(t, from, to, hours)
        val paid = list.filter { it.isPaid() }
        val revenue = paid.sumOf { it.feed.total }
        val desk = takings(paid)
        val other = paid.filter { it.feed.payments == null && it.feed.paymentMethod !in setOf("cash", "kaspi", "card") }
        val pay = ByPayment(desk.cash, desk.kaspi, desk.card, other.filter { it.feed.paymentMethodId == null }.sumOf { it.feed.total })
        val byMethod = other.filter { it.feed.paymentMethodId != null }
            .groupBy { it.feed.paymentMethodId!! }.map { (id, l) -> MethodTotal(id, l.first().feed.paymentMethodName.orEmpty(), l.sumOf { it.feed.total }, l.size) }
        val byDay = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.map { d ->
            val l = list.filter { state.day(t, it.feed.performedAt) == d }; ByDay(d.toString(), state.paidRevenue(l), l.size)
        }.toList()
        val payroll = state.payroll(t, from, to, hours)
        state.materialize(t, state.day(t, now))
        // An expense belongs to a whole day: with hours it counts only when its day lies inside them.
        val expenses = t.expenses.filter { LocalDate.parse(it.date).let { d -> state.covers(t, d, d, from to to, hours) } }
        val expTotal = expenses.sumOf { it.amount }
        val avg = if (paid.isEmpty()) 0 else Math.round(revenue.toDouble() / paid.size)
        val revTrace = Trace("Выручка", revenue, hint = "Только оплаченные заказы", children = paid.map {
            Trace("${it.feed.plate ?: "Заказ"} · ${BusinessDate.dateTime(it.feed.performedAt)}", it.feed.total, source = TraceSource("order", it.feed.id, it.feed.performedAt.toString()))
        })
        val payTrace = Trace("Зарплата", payroll.totals.accrued, children = payroll.items.mapNotNull { it.trace })
        val expTrace = Trace("Расходы", expTotal, children = expenses.map { Trace(it.category, it.amount, hint = it.comment, source = TraceSource("expense", it.id, it.date)) })
        val profit = revenue - payroll.totals.accrued - expTotal
        val issues = paid.filter { it.feed.employeeId == null }.map {
            IntegrityIssue("Оплаченный заказ без мойщика", it.feed.plate.orEmpty(), state.day(t, it.feed.performedAt).toString())
        } + state.shifts.filter { it.tenantId == t.id && it.businessDate in from..to }.mapNotNull { s ->
            when {
                s.closedAt == null && s.businessDate < state.day(t, now).minusDays(1) -> IntegrityIssue("Смена не закрыта", "Открыта ${BusinessDate.dateTime(s.openedAt)}", s.businessDate.toString())
                s.actual != null && s.diff != 0L -> IntegrityIssue("Расхождение кассы", "${s.diff} ₸", s.businessDate.toString(), true)
                else -> null
            }
        }
        val unpaid = list.filter { !it.isPaid() }
        ok(ReportResponse(PeriodReport(
            PeriodBody(from.toString(), to.toString()), list.size, revenue, avg, pay, byMethod, byDay,
            ReportPayroll(payroll.items, payroll.totals.accrued, payroll.totals.advances, payroll.totals.payout),
            expTotal, expenses.groupBy { it.category }.map { (c, l) -> ExpenseCategoryTotal(c, l.sumOf { it.amount }) }, profit,
            ReportTraces(revTrace, payTrace, expTrace,
                Trace("Прибыль", profit, children = listOf(revTrace.copy(children = null), payTrace.copy(op = "negated", children = null), expTrace.copy(op = "negated", children = null))),
                Trace("Средний чек", avg, hint = "$revenue ₸ ÷ ${paid.size} оплаченных")),
        ), issues, PendingOrders(unpaid.size, unpaid.sumOf { it.feed.total }), now))
    }
}
