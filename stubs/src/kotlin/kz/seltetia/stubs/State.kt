// Local replacement of the app's backend (written from the client's calls): in-memory state, seeded from stubs/seed.json.
package kz.seltetia.stubs

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import kotlinx.serialization.Serializable
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.*

@Serializable
class Seed(val tenants: List<Tenant>, val users: List<User>, val operators: List<Operator> = emptyList(), val invites: List<Invite> = emptyList())

@Serializable
class Tenant(
    val id: String, var name: String, var city: String? = null, var plan: String = "start",
    val startedOn: String? = null, var dayStart: Int = 0,
    @Serializable(with = InstantSerializer::class) var trialEndsAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) var paidUntil: Instant? = null,
    var isActive: Boolean = true, var ownerPhone: String? = null,
    @Serializable(with = InstantSerializer::class) var phoneVerifiedAt: Instant? = null, var phoneVerifiedVia: String? = null,
    var telegramConnected: Boolean = false, var recognitionLimit: Int = 50,
    @Serializable(with = InstantSerializer::class) var deletionAt: Instant? = null,
    var reviewsUrl: String? = null, var reviewsEnabled: Boolean = true,
    var adminSeesFinance: Boolean = false, var adminManagesStaff: Boolean = false, var adminCanExport: Boolean = false,
    var payFreePromo: Boolean = false, var payRewash: Boolean = false, var autoClose: Boolean = false,
    var classes: List<PricingClass> = emptyList(),
    var services: List<PricingService> = emptyList(),
    var prices: List<CatalogPrice> = emptyList(),
    var templates: List<ShiftTemplate> = emptyList(),
    var roles: List<StaffRole> = emptyList(),
    var paymentMethods: List<PaymentMethodItem> = emptyList(),
    val employees: MutableList<Employee> = mutableListOf(),
    val customers: MutableList<Client> = mutableListOf(),
    var reviews: List<Review> = emptyList(),
    var categories: List<ExpenseCategory> = emptyList(),
    var expenseTemplates: List<ExpenseTemplate> = emptyList(),
    val expenses: MutableList<Expense> = mutableListOf(),
) {
    val phoneVerified: Boolean get() = phoneVerifiedAt != null
}

/** A staff person (washer or the staff side of an admin login, linked by [userId]). */
@Serializable
class Employee(
    val id: String, var name: String, var phone: String? = null, var payType: String = "percent", var isActive: Boolean = true,
    var roleId: String? = null, var userId: String? = null, var payoutSchedule: String = "month", var payday: Int? = null,
    var workerLink: String? = null, var schemes: List<PayScheme> = emptyList(),
)

@Serializable
class Client(
    val id: String, var name: String, var phone: String? = null, var notes: String? = null,
    var discountType: String = "none", var discountValue: Int = 0, var isActive: Boolean = true,
)

/** A login of one person in one tenant; an owner of several tenants has one row per tenant with the same login. */
@Serializable
class User(
    val id: String, val tenantId: String, var login: String? = null, var password: String? = null, var name: String,
    val role: String = "admin", var isActive: Boolean = true, var canSeeFinance: Boolean = false,
    var canManageStaff: Boolean = false, var canExport: Boolean = false, var employeeId: String? = null,
) {
    val isOwner: Boolean get() = role == "owner"
}

@Serializable
class Operator(val id: String, val login: String, val password: String, val name: String)

@Serializable
class Invite(
    val id: String, val tenantId: String, val code: String, val token: String, val name: String, val kind: String = "invite",
    val userId: String? = null, val canSeeFinance: Boolean = false, val canManageStaff: Boolean = false,
    val canExport: Boolean = false, @Serializable(with = InstantSerializer::class) val expiresAt: Instant, var used: Boolean = false,
)

class Order(val tenantId: String, var feed: FeedOrder, val classId: String?, val items: List<OrderItemInput>, var shiftId: String?, val userId: String)

class WorkShift(
    val id: String, val tenantId: String, val templateId: String?, val businessDate: LocalDate, val openedAt: Instant,
    val openedBy: String, val members: MutableList<String>,
) {
    var closedAt: Instant? = null
    var actual: CashByMethod? = null; var comment: String? = null; var diff = 0L
    var autoClosed = false; var awaiting = false
}

/** Money handed to or returned by a person: kind salary | advance | shift_payout | repayment. */
class Money(
    val id: String, val tenantId: String, val employeeId: String, val kind: String, val date: LocalDate, val amount: Long,
    val comment: String? = null, val shiftId: String? = null, var receivedAt: Instant? = null,
)

class PlanCell(val tenantId: String, val date: LocalDate, val templateId: String, var employeeIds: List<String>, var setBy: String)

class ClosedMonth(val id: String, val tenantId: String, val from: LocalDate, val to: LocalDate, val closedAt: Instant, val payroll: PayrollResponse)

class Session(val platform: Boolean, val subjectId: String, val deviceId: String, val deviceName: String = "") {
    var seenAt: Instant = Instant.EPOCH
    var access = ""; var accessExp: Instant = Instant.EPOCH
    var refresh = ""; var refreshExp: Instant = Instant.EPOCH
}

class State(seed: Seed) {
    val tenants = seed.tenants.toMutableList()
    val users = seed.users.toMutableList()
    val operators = seed.operators
    val invites = seed.invites.toMutableList()
    val orders = mutableListOf<Order>()
    val shifts = mutableListOf<WorkShift>()
    val money = mutableListOf<Money>()
    val plan = mutableListOf<PlanCell>()
    val closed = mutableListOf<ClosedMonth>()
    val templateSince = HashMap<String, LocalDate>()
    val templateMonths = HashSet<String>()
    val pushDevices = HashMap<String, PushDeviceBody>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val failures = HashMap<String, MutableList<Instant>>()
    /** Last request of any user of a tenant, by tenant id. */
    val lastSeen = HashMap<String, Instant>()
    /** Recognitions used, by tenant id and business day. */
    val recognitions = HashMap<String, Int>()
    val random = SecureRandom()

    fun tenant(id: String): Tenant = tenants.firstOrNull { it.id == id } ?: notFound("мойка")
    fun user(id: String): User = users.first { it.id == id }

    // ── sessions: access tokens live 15 min, refresh tokens 30 days and are replaced on every use ──
    fun sessionByAccess(token: String, now: Instant) = byAccess[token]?.takeIf { it.accessExp > now }?.also {
        it.seenAt = now
        if (!it.platform) lastSeen[user(it.subjectId).tenantId] = now
    }
    fun sessionByRefresh(token: String, now: Instant) = byRefresh[token]?.takeIf { it.refreshExp > now }

    fun issue(s: Session, now: Instant): Session {
        revoke(s); s.seenAt = now
        s.access = "at." + secret(); s.accessExp = now.plus(Duration.ofMinutes(15))
        s.refresh = "rt." + secret(); s.refreshExp = now.plus(Duration.ofDays(30))
        byAccess[s.access] = s; byRefresh[s.refresh] = s
        return s
    }

    fun revoke(s: Session) { byAccess.remove(s.access); byRefresh.remove(s.refresh) }
    fun sessionsOf(subjectId: String, now: Instant) = byRefresh.values.filter { it.subjectId == subjectId && it.refreshExp > now }
    fun revokeAll(subjectId: String) = byRefresh.values.filter { it.subjectId == subjectId }.forEach(::revoke)

    fun secret(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** 10 failed logins within 15 minutes → 429 until the oldest of them ages out. */
    fun throttle(login: String, now: Instant) {
        val recent = failures.getOrPut(login.lowercase()) { mutableListOf() }
        recent.removeAll { it < now.minus(Duration.ofMinutes(15)) }
        if (recent.size >= 10) fail(429, "rate_limited", "Слишком много попыток. Попробуйте позже.")
    }

    fun failedLogin(login: String, now: Instant) { failures.getOrPut(login.lowercase()) { mutableListOf() } += now }

    fun billing(t: Tenant, now: Instant): ContextBilling {
        val paid = t.paidUntil; val trial = t.trialEndsAt
        return when {
            !t.isActive -> ContextBilling(false, false, "disabled")
            !t.phoneVerified -> ContextBilling(false, false, "pending")
            paid != null && paid > now -> ContextBilling(true, true, "active")
            trial != null && trial > now -> ContextBilling(true, true, "trial", daysLeft(now, trial))
            // Read-only for a week after the paid period or the trial ends, then locked until the data is purged.
            else -> (paid ?: trial).let { end ->
                ContextBilling(end != null && end > now.minus(Duration.ofDays(7)), false, "expired", dataPurgeAt = (end ?: now).plus(Duration.ofDays(60)))
            }
        }
    }

    /** Whole days left until [end], a started day counted whole: 7 right after a 7-day term starts. */
    fun daysLeft(now: Instant, end: Instant): Int = Duration.between(now, end).minusMillis(1).toDays().toInt() + 1

    // ── business calendar and orders ──
    fun day(t: Tenant, at: Instant): LocalDate = BusinessDate.businessDay(at, t.dayStart)
    fun liveOrders(t: Tenant) = orders.filter { it.tenantId == t.id && it.feed.deletedAt == null }
    fun ordersOn(t: Tenant, from: LocalDate, to: LocalDate = from) = liveOrders(t).filter { day(t, it.feed.performedAt) in from..to }
    fun paidRevenue(list: List<Order>) = list.filter { it.feed.status == "paid" }.sumOf { it.feed.total }
    fun closedOn(t: Tenant, d: LocalDate) = closed.any { it.tenantId == t.id && d in it.from..it.to }
    fun openShift(t: Tenant) = shifts.firstOrNull { it.tenantId == t.id && it.closedAt == null }
}
