// Local replacement of the app's backend (written from the client's calls): the platform operator's tenant endpoints.
package kz.seltetia.stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.feature.platform.*

/** What the operator keeps about a tenant beyond the tenant itself. */
private class TenantBook(var note: String? = null, var trashedAt: Instant? = null) {
    val payments = mutableListOf<PlatformPayment>()
    val audit = mutableListOf<PlatformAuditEntry>()
}

private val DAY: Duration = Duration.ofDays(1)

private fun days(from: Instant, to: Instant) = Duration.between(from, to).toDays().toInt()

/** Monthly price of a plan (the app's tariff table; an unknown plan pays the monthly tariff). */
private fun monthly(plan: String) = PlatformTariffs.ALL.firstOrNull { it.id == plan }?.let { it.price / it.months } ?: PlatformTariffs.ALL.first().price

fun StubServer.platformTenantRoutes() {
    val books = HashMap<String, TenantBook>()
    val purged = mutableListOf<PurgedTenant>()
    val settings = PlatformSettings()
    var auditSeq = 0
    fun book(t: Tenant) = books.getOrPut(t.id) { TenantBook() }
    // Trashed by hand, or by term a week after a trial that was never paid.
    fun Call.inTrash(t: Tenant) = book(t).trashedAt != null || (t.paidUntil == null && t.trialEndsAt?.let { it < now.minus(DAY.multipliedBy(7)) } == true)
    fun Call.operatorName() = state.operators.first { it.id == session!!.subjectId }.name
    fun Call.audit(t: Tenant, action: String) { book(t).audit += PlatformAuditEntry(++auditSeq, action, now, operatorName()) }

    fun Call.view(t: Tenant, full: Boolean = false): PlatformTenant {
        val b = book(t); val paid = t.paidUntil; val trial = t.trialEndsAt; val trashed = inTrash(t)
        val status = when {
            trashed -> PlatformStatus.Trashed
            !t.isActive -> PlatformStatus.Disabled
            !t.phoneVerified -> PlatformStatus.Pending
            paid != null && paid > now -> if (paid < now.plus(DAY.multipliedBy(7))) PlatformStatus.Expiring else PlatformStatus.Active
            trial != null && trial > now -> PlatformStatus.Trial
            else -> PlatformStatus.Expired
        }
        val daysLeft = when (status) {
            PlatformStatus.Active, PlatformStatus.Expiring -> state.daysLeft(now, paid!!)
            PlatformStatus.Trial -> state.daysLeft(now, trial!!)
            else -> null
        }
        val seen = state.lastSeen[t.id]; val away = seen?.let { days(it, now) }
        val deletion = t.deletionAt?.let { state.daysLeft(now, it) }
        val owner = state.users.firstOrNull { it.tenantId == t.id && it.isOwner }
        val orders = state.liveOrders(t)
        val lastOrder = orders.maxOfOrNull { it.feed.performedAt }
        val silent = lastOrder?.let { days(it, now) }
        val hasPricing = t.prices.isNotEmpty(); val hasEmployees = t.employees.any { it.isActive }
        val churn = buildList {
            if (deletion != null) add(PlatformChurn.Deleting)
            if ((away ?: 99) >= 7) add(PlatformChurn.Away)
            if ((silent ?: 99) >= 3) add(PlatformChurn.Silent)
            if (!hasPricing || !hasEmployees) add(PlatformChurn.NotSetUp)
            if (state.openShift(t)?.let { it.openedAt < now.minus(DAY) } == true) add(PlatformChurn.ShiftStuck)
        }
        val live = !trashed && t.isActive
        val leaving = live && churn.any { it.isCritical }
        return PlatformTenant(
            t.id, t.name, t.city, t.plan, status, t.isActive, daysLeft, paid, trial, t.phoneVerifiedAt, t.phoneVerifiedVia,
            b.trashedAt, null, trashed, (b.trashedAt ?: paid ?: trial)?.plus(DAY.multipliedBy(30))?.takeIf { trashed },
            t.startedOn?.let { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant() } ?: now,
            owner?.name, owner?.login, t.ownerPhone, b.note, state.users.count { it.tenantId == t.id && it.isActive },
            orders.count { it.feed.performedAt > now.minus(DAY.multipliedBy(7)) },
            orders.count { it.feed.performedAt > now.minus(DAY.multipliedBy(30)) },
            lastOrder, silent, hasPricing, hasEmployees, t.telegramConnected,
            needsCall = leaving || (live && (status == PlatformStatus.Pending || status == PlatformStatus.Expiring)),
            lastSeenAt = seen, daysAway = away, deletionInDays = deletion,
            lastClosedPeriodEnd = state.closed.filter { it.tenantId == t.id }.maxOfOrNull { it.to }?.atStartOfDay(ZoneOffset.UTC)?.toInstant(),
            churn = churn, isLeaving = leaving,
            audit = b.audit.reversed().takeIf { full }, payments = b.payments.reversed().takeIf { full },
            paymentCount = b.payments.size, firstPaidAt = b.payments.firstOrNull()?.paidAt, paidTotal = b.payments.sumOf { it.amount },
        )
    }

    fun tenantRoute(method: String, path: String, handler: Call.(Tenant) -> Reply) =
        route(method, "/tenants/{id}$path", Gate.PLATFORM, "platform") { handler(state.tenant(param("id"))) }

    route("GET", "/tenants", Gate.PLATFORM, "platform") {
        val (trash, main) = state.tenants.map { view(it) }.partition { it.inTrash }
        val paying = main.filter { it.status == PlatformStatus.Active || it.status == PlatformStatus.Expiring }
        val month = YearMonth.from(BusinessDate.businessDay(now))
        ok(PlatformTenantList(
            if (query["status"] == "trashed") trash else main,
            PlatformSummary(
                main.size, paying.size, main.count { it.status == PlatformStatus.Trial }, paying.sumOf { monthly(it.plan) },
                books.values.flatMap { it.payments }.filter { YearMonth.from(BusinessDate.businessDay(it.paidAt)) == month }.sumOf { it.amount },
                paying.filter { it.status == PlatformStatus.Expiring }.sumOf { monthly(it.plan) },
                main.count { it.isLeaving }, main.count { it.needsCall }, trash.size,
            ),
        ))
    }
    tenantRoute("GET", "") { ok(view(it, true)) }
    tenantRoute("PATCH", "/active") { t ->
        t.isActive = body<PlatformActiveBody>().isActive
        audit(t, if (t.isActive) "tenant.enable" else "tenant.disable")
        ok(view(t, true))
    }
    tenantRoute("PATCH", "/contact") { t ->
        val b = body<PlatformContactBody>()
        t.ownerPhone = b.ownerPhone; book(t).note = b.platformNote
        audit(t, "contact.set")
        ok(view(t, true))
    }
    tenantRoute("PATCH", "/billing") { t ->
        val b = body<PlatformBillingBody>()
        t.paidUntil = b.paidUntil
        b.plan?.let { t.plan = it }
        val amount = b.amount ?: 0; val until = b.paidUntil
        if (until != null && amount > 0) book(t).payments += PlatformPayment(newId(), amount, now, until, t.plan, b.method, null, operatorName())
        audit(t, "billing.set")
        ok(view(t, true))
    }
    // The owner's phone confirmed on a call: the seven free days start now.
    tenantRoute("POST", "/verify") { t ->
        t.phoneVerifiedAt = now; t.phoneVerifiedVia = "call"; t.trialEndsAt = now.plus(DAY.multipliedBy(7))
        audit(t, "tenant.verify")
        ok(view(t, true))
    }
    tenantRoute("POST", "/trash") { t ->
        if (t.isActive) fail(409, "tenant_active", "Сначала выключите мойку — в корзину кладут только выключенные.")
        book(t).trashedAt = now
        audit(t, "tenant.trash")
        ok(view(t, true))
    }
    tenantRoute("DELETE", "/trash") { t ->
        book(t).trashedAt = null
        audit(t, "tenant.restore")
        ok(view(t, true))
    }
    // Deletes the tenant and all its data for good; only its name and the owner's phone stay.
    tenantRoute("POST", "/purge") { t ->
        if (!inTrash(t)) fail(409, "not_in_trash", "Удалить можно только мойку из корзины.")
        if (!body<PlatformPurgeBody>().washName.equals(t.name.trim(), ignoreCase = true))
            invalid("washName", "Название не совпадает с названием мойки.")
        val b = book(t)
        val row = PurgedTenant(t.id, t.name, t.city, t.ownerPhone, b.note, if (b.trashedAt != null) "disabled" else "trial_expired",
            t.paidUntil ?: t.trialEndsAt, now)
        val people = state.users.filter { it.tenantId == t.id }
        people.forEach { u -> state.revokeAll(u.id); state.pushDevices.keys.removeAll { it.startsWith(u.id + "|") } }
        state.users.removeAll(people)
        state.orders.removeAll { it.tenantId == t.id }; state.shifts.removeAll { it.tenantId == t.id }
        state.money.removeAll { it.tenantId == t.id }; state.plan.removeAll { it.tenantId == t.id }
        state.closed.removeAll { it.tenantId == t.id }; state.invites.removeAll { it.tenantId == t.id }
        state.tenants.remove(t); books.remove(t.id)
        purged += row
        ok(row)
    }
    route("GET", "/purged", Gate.PLATFORM, "platform") { ok(PurgedTenantList(purged.sortedByDescending { it.purgedAt })) }
    route("GET", "/settings", Gate.PLATFORM, "platform") { ok(settings) }
}
