// Local replacement of the app's backend (written from the client's calls): shifts, cash reconciliation, shift plan, day summary.
package kz.seltetia.stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.*

fun Tenant.template(id: String?) = templates.firstOrNull { it.id == id }
fun Tenant.active() = templates.filter { it.isActive }.sortedBy { it.sort }
fun Tenant.person(id: String) = employees.firstOrNull { it.id == id }?.let { PersonRef(it.id, it.name, it.userId != null) }
val Call.finance get() = permissions(user, tenant).canSeeFinance
fun Call.needFinance() { if (!finance) fail(403, "forbidden", "Нет доступа к финансам.") }
fun Call.date(name: String): LocalDate = BusinessDate.date(query[name].orEmpty()) ?: invalid(name, "Укажите дату в формате ГГГГ-ММ-ДД.")
fun State.checkOpen(t: Tenant, d: LocalDate) { if (closedOn(t, d)) fail(409, "period_closed", "Месяц закрыт, данные за него не меняются.") }

/** Start and end of a template's hours on [d]; an end not after the start is on the next day. */
fun window(tpl: ShiftTemplate, d: LocalDate): Pair<Instant, Instant> {
    val start = BusinessDate.at(d, tpl.startsAt.take(5)) ?: BusinessDate.startOfDay(d)
    val end = BusinessDate.at(d, tpl.endsAt.take(5)) ?: start
    return start to if (end <= start) end.plus(Duration.ofDays(1)) else end
}

fun State.windowAt(t: Tenant, at: Instant): Pair<ShiftTemplate, LocalDate>? {
    val d = BusinessDate.businessDay(at)
    for (day in listOf(d, d.minusDays(1))) for (tpl in t.active()) window(tpl, day).let { (s, e) -> if (at >= s && at < e) return tpl to day }
    return null
}

fun State.planCell(t: Tenant, d: LocalDate, templateId: String?) = plan.firstOrNull { it.tenantId == t.id && it.date == d && it.templateId == templateId }
fun State.shiftOf(t: Tenant, id: String) = shifts.firstOrNull { it.tenantId == t.id && it.id == id } ?: notFound("смена")
fun State.pending(t: Tenant, u: User) = if (u.isOwner) null else
    shifts.filter { it.tenantId == t.id && it.awaiting && (it.openedBy == u.id || u.employeeId in it.members) }.minByOrNull { it.openedAt }

fun State.startShift(t: Tenant, tpl: ShiftTemplate?, d: LocalDate, at: Instant, by: User?) = WorkShift(
    newId(), t.id, tpl?.id, d, at, by?.id ?: "", (planCell(t, d, tpl?.id)?.employeeIds.orEmpty() + listOfNotNull(by?.employeeId)).distinct().toMutableList(),
).also { shifts += it }

fun State.settle(s: WorkShift, actual: CashByMethod, comment: String?) {
    s.actual = actual; s.comment = comment; s.diff = actual.total - takings(shiftOrders(s)).total; s.awaiting = false
}

/** Auto-close, run lazily on each request: the shift closes at its template's end (one hour later with a single template), the next opens right away. */
fun State.autoCloseTick(t: Tenant, now: Instant) {
    if (!t.autoClose) return
    val s = openShift(t) ?: return
    val tpl = t.template(s.templateId) ?: return
    val several = t.active().size > 1
    val end = window(tpl, s.businessDate).second.let { if (several) it else it.plus(Duration.ofHours(1)) }
    if (now < end || end <= s.openedAt) return
    s.closedAt = end; s.autoClosed = true; s.awaiting = true
    if (several) windowAt(t, now)?.let { (next, d) -> if (window(next, d).first == end) startShift(t, next, d, end, users.firstOrNull { it.id == s.openedBy }) }
}

fun State.earnings(t: Tenant, s: WorkShift, now: Instant): List<ShiftEarning> {
    val list = shiftOrders(s)
    return (s.members + list.mapNotNull { it.feed.employeeId }).distinct().mapNotNull { id -> t.employees.firstOrNull { it.id == id } }.map { e ->
        val trace = accrual(t, e, s.businessDate, s.businessDate, s)
        val own = list.filter { it.feed.employeeId == e.id }
        val paidOut = money.filter { it.shiftId == s.id && it.employeeId == e.id }.sumOf { it.amount }
        val month = s.businessDate.withDayOfMonth(1)
        val balance = payrollItem(t, e, month, maxOf(day(t, now), s.businessDate)).payout
        ShiftEarning(e.id, e.name, own.size, paidRevenue(own), trace.value, e.id in s.members, paidOut, e.payoutSchedule,
            (trace.value - paidOut).coerceAtLeast(0), t.role(e)?.takesCars ?: (e.userId == null), balance,
            minOf(trace.value - paidOut, balance).coerceAtLeast(0), trace)
    }
}

fun StubServer.shiftRoutes() {
    route("GET", "/shifts", Gate.READ) {
        val t = tenant; val cur = state.openShift(t); val tpls = t.active(); val suggested = state.windowAt(t, now)
        ok(ShiftsResponse(
            state.day(t, now).toString(),
            tpls.takeIf { it.isNotEmpty() }?.let { ShiftSchedule(it.first().startsAt.take(5), it.last().endsAt.take(5)) },
            cur?.let { CurrentShift(it.id, it.openedAt, it.templateId, t.template(it.templateId)?.name,
                it.businessDate.toString(), it.members.mapNotNull(t::person)) },
            cur?.let { takings(state.shiftOrders(it)) } ?: CashByMethod(),
            if (cur != null && finance) state.earnings(t, cur, now) else emptyList(),
            state.shifts.filter { it.tenantId == t.id && it.closedAt != null }.sortedByDescending { it.openedAt }.take(30).map { Shift(it.id, it.closedAt, it.diff) },
            tpls.takeIf { it.isNotEmpty() },
            suggested?.let { ShiftSuggestion(it.first.id, it.second.toString()) },
            suggested?.let { (tpl, d) -> state.planCell(t, d, tpl.id)?.employeeIds?.mapNotNull(t::person) }.orEmpty(),
            t.autoClose, now,
        ))
    }
    route("POST", "/shifts/open", Gate.WRITE) {
        val t = tenant
        if (state.openShift(t) != null) fail(409, "shift_already_open", "Смена уже открыта.")
        val tplId = if (raw.isBlank()) null else body<ShiftOpenBody>().templateId
        val tpl = tplId?.let { id -> t.template(id) ?: notFound("шаблон смены") }
        if (tpl == null && t.active().isNotEmpty()) invalid("templateId", "Выберите смену.")
        val today = state.day(t, now)
        val d = tpl?.let { x -> listOf(today, today.minusDays(1)).firstOrNull { window(x, it).let { (s, e) -> now >= s && now < e } } } ?: today
        ok(CreatedResponse(state.startShift(t, tpl, d, now, user).id, now))
    }
    route("POST", "/shifts/{id}/close", Gate.WRITE) {
        val s = state.shiftOf(tenant, param("id"))
        if (s.closedAt != null) fail(409, "no_open_shift", "Смена уже закрыта.")
        val b = body<ShiftCloseBody>()
        s.closedAt = now
        state.settle(s, CashByMethod(b.cashActual, b.kaspiActual, b.cardActual), b.comment)
        mutated()
    }
    route("POST", "/shifts/{id}/reconcile", Gate.WRITE) {
        val s = state.shiftOf(tenant, param("id"))
        if (!s.awaiting) fail(409, "conflict", "Касса этой смены уже сверена.")
        val b = body<ShiftReconcileBody>()
        state.settle(s, CashByMethod(b.cashActual, b.kaspiActual, b.cardActual), b.comment)
        mutated()
    }
    route("GET", "/shifts/reconcile", Gate.READ) {
        val s = state.pending(tenant, user)
        ok(PendingReconcileResponse(s?.let {
            PendingReconcile(it.id, tenant.template(it.templateId)?.name, it.businessDate.toString(), it.closedAt, takings(state.shiftOrders(it)))
        }, now))
    }
    route("GET", "/shifts/templates", Gate.READ) { ok(ShiftTemplatesResponse(tenant.templates.sortedBy { it.sort }, now)) }
    route("PUT", "/shifts/auto-close", Gate.WRITE) { ownerOnly(); tenant.autoClose = body<AutoCloseBody>().enabled; mutated() }
    route("GET", "/shifts/{id}", Gate.READ) {
        val t = tenant; val s = state.shiftOf(t, param("id")); val fin = finance
        val list = state.shiftOrders(s); val exp = takings(list); val tpl = t.template(s.templateId)
        val byMethod = list.filter { it.isPaid() && it.feed.paymentMethodId != null }.groupBy { it.feed.paymentMethodId!! }
            .map { (id, l) -> MethodTotal(id, l.first().feed.paymentMethodName.orEmpty(), l.sumOf { it.feed.total }, l.size) }
        ok(ShiftDetail(
            s.id, s.businessDate.toString(), s.templateId, tpl?.name, tpl?.let { PlannedHours(it.hours) }, s.openedAt,
            state.users.firstOrNull { it.id == s.openedBy }?.name, s.closedAt, list.size, list.count { !it.isPaid() },
            if (fin) state.paidRevenue(list) else null, if (fin) exp else null, if (fin) byMethod else null,
            s.actual?.let { a -> ShiftReconciliation(exp.cash, a.cash, exp.kaspi, a.kaspi, exp.card, a.card, s.diff, s.comment) },
            s.members.mapNotNull(t::person), if (fin) state.earnings(t, s, now) else emptyList(),
            list.sortedByDescending { it.feed.performedAt }.map { ShiftOrder(it.feed.id, it.feed.plate, it.feed.employeeName, it.feed.performedAt, if (fin) it.feed.total else null, it.feed.status) },
            list.isEmpty() && state.money.none { it.shiftId == s.id }, s.autoClosed, s.awaiting, now,
        ))
    }
    route("DELETE", "/shifts/{id}", Gate.WRITE) {
        val s = state.shiftOf(tenant, param("id"))
        if (state.shiftOrders(s).isNotEmpty() || state.money.any { it.shiftId == s.id }) fail(409, "conflict", "В смене есть заказы или выплаты — её нельзя удалить.")
        state.shifts -= s
        mutated()
    }
    route("POST", "/shifts/{id}/payouts", Gate.WRITE) {
        needFinance()
        val t = tenant; val s = state.shiftOf(t, param("id")); val b = body<ShiftPayoutBody>()
        positive(b.amount)
        state.checkOpen(t, s.businessDate)
        val e = t.employee(b.employeeId)
        val m = Money(newId(), t.id, e.id, "shift_payout", s.businessDate, b.amount, shiftId = s.id).also { state.money += it }
        ok(CreatedResponse(m.id, now))
    }
    route("GET", "/shifts/plan", Gate.READ) {
        val from = date("from"); val to = date("to")
        ok(ShiftPlanResponse(from.toString(), to.toString(), state.plan.filter { it.tenantId == tenant.id && it.date in from..to }.map { c ->
            val by = state.users.firstOrNull { it.id == c.setBy }
            ShiftPlanEntry(c.date.toString(), c.templateId, c.employeeIds, by?.isOwner == true, c.setBy == user.id, by?.name)
        }, now))
    }
    route("PUT", "/shifts/plan", Gate.WRITE) {
        val t = tenant; val b = body<ShiftPlanEntry>()
        val d = BusinessDate.date(b.date) ?: invalid("date", "Неверная дата.")
        t.template(b.templateId) ?: notFound("шаблон смены")
        val ids = b.employeeIds.map { t.employee(it).id }.distinct()
        val cell = state.planCell(t, d, b.templateId)
        if (!user.isOwner && cell != null) {
            if (cell.employeeIds.isNotEmpty() && cell.setBy != user.id) fail(403, "forbidden", "Эту смену уже спланировал другой — изменить может он или владелец.")
            val otherAdmins = t.employees.filter { it.userId != null && it.userId != user.id }.map { it.id }.toSet()
            if ((cell.employeeIds - ids.toSet() + (ids - cell.employeeIds.toSet())).any { it in otherAdmins }) fail(403, "forbidden", "Других администраторов ставит владелец.")
        }
        when {
            ids.isEmpty() -> cell?.let { state.plan -= it }
            cell == null -> state.plan += PlanCell(t.id, d, b.templateId, ids, user.id)
            else -> { cell.employeeIds = ids; cell.setBy = user.id }
        }
        mutated()
    }
    route("GET", "/shifts/windows", Gate.READ) {
        val t = tenant; val d = date("date"); val fin = finance
        ok(ShiftWindowsResponse(d.toString(), t.active().map { tpl ->
            val (from, to) = window(tpl, d)
            val list = state.liveOrders(t).filter { it.feed.performedAt >= from && it.feed.performedAt < to }
            val s = state.shifts.filter { it.tenantId == t.id && it.businessDate == d && it.templateId == tpl.id }.maxByOrNull { it.openedAt }
            ShiftWindow(tpl.id, tpl.name, tpl.startsAt, tpl.endsAt,
                ShiftWindowPeriod(d.toString(), tpl.startsAt.take(5), BusinessDate.string(to), tpl.endsAt.take(5)),
                list.size, list.count { !it.isPaid() }, if (fin) state.paidRevenue(list) else null, s?.let { ShiftWindowShift(it.id, it.openedAt, it.closedAt) })
        }, now))
    }
    route("GET", "/summary/day", Gate.READ) {
        val t = tenant; val fin = finance
        val d = query["date"]?.let { BusinessDate.date(it) ?: invalid("date", "Неверная дата.") } ?: state.day(t, now)
        val dayShifts = state.shifts.filter { it.tenantId == t.id && it.businessDate == d }
        val paid = { s: WorkShift -> state.money.filter { it.shiftId == s.id }.sumOf { it.amount } }
        fun row(s: WorkShift): DayShift {
            val tpl = t.template(s.templateId); val list = state.shiftOrders(s)
            return DayShift(s.id, s.templateId, tpl?.name, d.toString(), tpl?.hours, s.openedAt, s.closedAt, if (s.closedAt == null) "open" else "closed",
                !s.awaiting, list.size, if (fin) state.paidRevenue(list) else null, if (fin && s.actual != null) s.diff else null,
                if (fin) paid(s) else null, s.members.size)
        }
        val rows = t.active().map { tpl ->
            dayShifts.firstOrNull { it.templateId == tpl.id }?.let(::row) ?: DayShift(null, tpl.id, tpl.name, d.toString(), tpl.hours,
                window(tpl, d).first, status = "upcoming", people = state.planCell(t, d, tpl.id)?.employeeIds?.size ?: 0)
        } + dayShifts.filter { s -> t.active().none { it.id == s.templateId } }.map(::row)
        val month = d.withDayOfMonth(1)
        val paydays = if (!fin) emptyList() else t.employees.filter { it.isActive && it.payoutSchedule == "month" }.mapNotNull { e ->
            val day = e.payday ?: return@mapNotNull null
            val salary = t.scheme(e, d)?.first?.salary ?: 0
            if (minOf(day, d.lengthOfMonth()) != d.dayOfMonth || salary <= 0) return@mapNotNull null
            val given = state.moneyOf(t, e, month, month.plusMonths(1).minusDays(1)).filter { it.kind == "salary" }
            Payday(e.id, e.name, month.toString(), salary, given.sumOf { it.amount }, given.isNotEmpty() && given.all { it.receivedAt != null })
        }
        ok(SummaryDayResponse(d.toString(), t.startedOn, t.active().size > 1, rows, if (fin) dayShifts.sumOf(paid) else null, paydays, now))
    }
}
