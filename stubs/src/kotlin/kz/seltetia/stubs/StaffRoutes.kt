// Local replacement of the app's backend (written from the client's calls): staff, admins, invites, roles, pay schemes, stats.
package kz.seltetia.stubs

import java.time.Duration
import java.time.LocalDate
import kz.seltetia.android.core.network.*
import kz.seltetia.android.core.network.Duration as WashTime

fun Call.created(id: String) = ok(CreatedResponse(id, now))
fun Call.needStaff() { if (!permissions(user, tenant).canManageStaff) fail(403, "forbidden", "Нет права управлять сотрудниками.") }
fun Call.publicUrl(path: String) = "http://${header("Host") ?: "127.0.0.1"}$path"

fun describe(s: PayScheme) = listOfNotNull(
    s.salary.takeIf { it > 0 }?.let { "оклад $it ₸" }, s.shiftPay.takeIf { it > 0 }?.let { "$it ₸ за смену" },
    s.percentBp.takeIf { it > 0 }?.let { "${pct(it)} от своих машин" }, s.shiftPercentBp.takeIf { it > 0 }?.let { "${pct(it)} от кассы смены" },
    s.bonuses.size.takeIf { it > 0 }?.let { "бонусов: $it" },
).joinToString(", ").ifEmpty { "без начислений" }.replaceFirstChar { it.uppercase() }

fun Call.period(): Pair<LocalDate, LocalDate> = (date("from") to date("to")).also { if (it.second < it.first) invalid("to", "Конец периода раньше начала.") }

fun WashTime(list: List<Order>): WashTime {
    val ms = list.mapNotNull { o -> o.feed.finishedAt?.let { f -> o.feed.startedAt?.let { Duration.between(it, f).toMillis() } } }
    return WashTime(ms.takeIf { it.isNotEmpty() }?.average()?.toInt(), ms.size, list.size)
}

fun StubServer.staffRoutes() {
    route("GET", "/staff", Gate.READ) {
        needStaff(); val t = tenant; val today = state.day(t, now)
        ok(StaffResponse(t.employees.map { e ->
            val sc = t.scheme(e, today)
            StaffEmployee(e.id, e.name, e.phone, e.payType, e.isActive, e.workerLink, t.role(e)?.name,
                // No scheme: a payment without a source, which the app shows as «оплата не задана».
                sc?.let { (s, src) -> StaffPayment(describe(s), src, s.validFrom) } ?: StaffPayment("оплата не задана"))
        }, emptyList(), state.users.filter { it.tenantId == t.id && !it.isOwner }.map {
            StaffUser(it.id, it.name, it.login, it.role, it.isActive, it.canSeeFinance, it.canManageStaff, it.canExport)
        }, now))
    }
    route("POST", "/staff/employees", Gate.WRITE) {
        needStaff(); val b = body<EmployeeBody>(); val t = tenant
        val name = b.name.trim().ifEmpty { invalid("name", "Введите имя.") }
        val e = b.id?.let { t.employee(it) } ?: Employee(newId(), name).also { t.employees += it }
        e.name = name; e.phone = b.phone?.takeIf { it.isNotBlank() }; e.payType = b.payType
        created(e.id)
    }
    route("PATCH", "/staff/employees/{id}", Gate.WRITE) {
        needStaff(); val e = tenant.employee(param("id")); e.isActive = body<ActivityBody>().isActive
        e.userId?.let { state.user(it).isActive = e.isActive; if (!e.isActive) state.revokeAll(it) }
        mutated()
    }
    route("DELETE", "/staff/employees/{id}", Gate.WRITE) {
        ownerOnly(); val t = tenant; val e = t.employee(param("id"))
        if (e.isActive) fail(409, "conflict", "Сначала отключите сотрудника.")
        t.employees -= e
        state.orders.filter { it.feed.employeeId == e.id }.forEach { it.feed = it.feed.copy(employeeName = "Удалённый сотрудник") }
        mutated()
    }
    fun Call.admin(): User =
        state.users.firstOrNull { it.id == param("id") && it.tenantId == tenant.id && !it.isOwner } ?: notFound("администратор")
    route("PUT", "/staff/admins/{id}/permissions", Gate.WRITE) {
        ownerOnly(); val u = admin(); val b = body<AdminPermissionsBody>()
        u.canSeeFinance = b.canSeeFinance; u.canManageStaff = b.canManageStaff; u.canExport = b.canExport
        mutated()
    }
    route("PATCH", "/staff/admins/{id}", Gate.WRITE) {
        ownerOnly(); val u = admin(); u.isActive = body<ActivityBody>().isActive
        if (!u.isActive) state.revokeAll(u.id)
        mutated()
    }
    route("DELETE", "/staff/admins/{id}", Gate.WRITE) {
        ownerOnly(); val t = tenant
        val u = admin()
        if (u.isActive) fail(409, "conflict", "Сначала отключите администратора.")
        state.revokeAll(u.id); state.users -= u
        t.employees.removeAll { it.userId == u.id }
        mutated()
    }
    route("POST", "/staff/employees/{id}/link", Gate.WRITE) {
        needStaff(); val e = tenant.employee(param("id"))
        e.workerLink = publicUrl("/w/" + state.secret())
        ok(WorkerLinkResponse(e.workerLink, now))
    }
    route("POST", "/staff/invites", Gate.WRITE) {
        needStaff(); val b = body<InviteInputBody>()
        val name = b.name.trim().ifEmpty { invalid("name", "Введите имя.") }
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..8).map { letters[state.random.nextInt(letters.length)] }.joinToString("").let { it.take(4) + "-" + it.drop(4) }
        val inv = Invite(newId(), tenant.id, code, "inv." + state.secret(), name, canSeeFinance = b.canSeeFinance,
            canManageStaff = b.canManageStaff, canExport = b.canExport, expiresAt = now.plus(Duration.ofDays(7)))
        state.invites += inv
        ok(CreatedInvite(inv.id, inv.code, publicUrl("/join/" + inv.token), inv.expiresAt, now))
    }
    route("GET", "/staff/roles", Gate.READ) {
        val t = tenant; val today = state.day(t, now)
        ok(PayrollSetup(t.roles, t.employees.map { e ->
            PayrollPerson(e.id, e.name, e.isActive, e.roleId, e.userId != null, t.scheme(e, today)?.second, e.schemes, e.payoutSchedule, e.payday)
        }, now))
    }
    fun Call.roleBody() = body<StaffRoleBody>().also { if (it.name.trim().length !in 2..40) invalid("name", "Название роли — от 2 до 40 символов.") }
    route("POST", "/staff/roles", Gate.WRITE) {
        ownerOnly(); val b = roleBody()
        val role = StaffRole(newId(), b.name.trim(), b.takesCars, b.isActive)
        tenant.roles += role
        created(role.id)
    }
    route("PATCH", "/staff/roles/{id}", Gate.WRITE) {
        ownerOnly(); val b = roleBody(); val t = tenant
        t.roles = t.roles.update(param("id"), "роль", { it.id }) { it.copy(name = b.name.trim(), takesCars = b.takesCars, isActive = b.isActive) }
        mutated()
    }
    route("PUT", "/staff/employees/{id}/role", Gate.WRITE) {
        ownerOnly(); val t = tenant; val e = t.employee(param("id")); val id = body<EmployeeRoleBody>().roleId
        if (id != null && t.roles.none { it.id == id }) notFound("роль")
        e.roleId = id
        mutated()
    }
    route("PUT", "/staff/employees/{id}/payout-schedule", Gate.WRITE) {
        ownerOnly(); val e = tenant.employee(param("id")); val b = body<PayoutScheduleBody>()
        if (b.schedule !in setOf("month", "shift")) invalid("schedule", "Выберите: раз в месяц или после смены.")
        if (b.payday != null && b.payday !in 1..31) invalid("payday", "День выплаты — от 1 до 31.")
        e.payoutSchedule = b.schedule; e.payday = b.payday
        mutated()
    }
    route("POST", "/staff/schemes", Gate.WRITE) {
        ownerOnly(); val t = tenant
        val b = body<PaySchemeBody>()
        val from = kz.seltetia.android.core.model.BusinessDate.date(b.validFrom) ?: invalid("validFrom", "Укажите дату начала.")
        if ((b.roleId == null) == (b.employeeId == null)) invalid("roleId", "Схема задаётся либо роли, либо сотруднику.")
        val bonuses = b.bonuses.map { it.copy(id = it.id ?: newId()) }
        val scheme = PayScheme(newId(), from.toString(), b.salary, b.shiftPay, b.shiftPayByTemplate.associate { it.templateId to it.amount },
            b.percentBp, b.shiftPercentBp, bonuses)
        val add = { list: List<PayScheme> -> list.filter { it.validFrom != scheme.validFrom } + scheme }
        val roleId = b.roleId
        if (roleId != null) {
            t.roles = t.roles.update(roleId, "роль", { it.id }) { it.copy(schemes = add(it.schemes)) }
        } else {
            val e = t.employees.firstOrNull { it.id == b.employeeId } ?: notFound("сотрудник")
            e.schemes = add(e.schemes)
        }
        created(scheme.id)
    }
    route("GET", "/staff/stats", Gate.READ) {
        val t = tenant; val (from, to) = period(); val list = state.ordersOn(t, from, to)
        val reviews = t.reviews.filter { state.day(t, it.createdAt) in from..to && (user.isOwner || !it.hidden) }
        val people = t.employees.filter { e -> e.isActive || list.any { it.feed.employeeId == e.id } }
        ok(StaffStatsResponse(PeriodBody(from.toString(), to.toString()), WashTime(list), people.map { e ->
            val own = list.filter { it.feed.employeeId == e.id }
            val rated = reviews.filter { it.employeeId == e.id && !it.hidden }
            StaffStatsEmployee(e.id, e.name, e.isActive, WashTime(own), StaffRating(rated.map { it.rating }.takeIf { it.isNotEmpty() }?.average(), rated.size),
                own.groupBy { it.feed.className.orEmpty() }.map { (name, l) -> WashTime(l).let { ClassDuration(name, it.averageMs ?: 0, it.counted) } })
        }, reviews, now))
    }
    fun Call.cars(employeeId: String): Reply {
        val t = tenant; val (from, to) = period()
        return ok(EmployeeCarsResponse(state.ordersOn(t, from, to).filter { it.feed.employeeId == employeeId }.sortedByDescending { it.feed.performedAt }.map {
            CarWash(it.feed.id, it.feed.plate, it.feed.brand, it.feed.className, state.day(t, it.feed.performedAt).toString(), WashTime(listOf(it)).averageMs)
        }, now))
    }
    route("GET", "/staff/cars", Gate.READ) { cars(query["employeeId"] ?: invalid("employeeId", "Укажите сотрудника.")) }
    route("PATCH", "/staff/reviews/{id}", Gate.WRITE) {
        ownerOnly(); val t = tenant; val hidden = body<HiddenBody>().hidden
        t.reviews = t.reviews.update(param("id"), "отзыв", { it.id }) { it.copy(hidden = hidden) }
        mutated()
    }
}
