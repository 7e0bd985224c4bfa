// Local replacement of the app's backend (written from the client's calls): sign-in, sessions, locations, invites, push, operator sign-in.
package kz.seltetia.stubs

import java.time.Instant
import kotlinx.serialization.Serializable
import kz.seltetia.android.core.network.*
import kz.seltetia.android.feature.settings.DeviceItem
import kz.seltetia.android.feature.settings.DevicesResponse

@Serializable
class PlatformAdminBody(val id: String, val login: String, val name: String)

@Serializable
class PlatformTokenBundle(
    val accessToken: String, val refreshToken: String, val admin: PlatformAdminBody,
    @Serializable(with = InstantSerializer::class) val accessExpiresAt: Instant,
    @Serializable(with = InstantSerializer::class) val refreshExpiresAt: Instant,
)

fun Session.bundle(u: User) = TokenBundle(access, accessExp, refresh, refreshExp, UserIdentity(u.id, u.tenantId, u.name, u.role))

fun State.signIn(u: User, device: DeviceBody, now: Instant) = issue(Session(false, u.id, device.id, device.name), now).bundle(u)

fun permissions(u: User, t: Tenant) =
    if (u.isOwner) ContextPermissions("owner", true, true, true, true)
    else ContextPermissions(u.role, false, u.canSeeFinance || t.adminSeesFinance, u.canManageStaff || t.adminManagesStaff, u.canExport || t.adminCanExport)

fun Call.mutated() = ok(MutationResponse(true, now))
fun Call.ownerOnly() { if (!user.isOwner) fail(403, "forbidden", "Доступно только владельцу.") }

fun State.findInvite(text: String, now: Instant): Invite {
    val key = text.trim()
    val inv = invites.firstOrNull { it.token == key || it.code.equals(key, ignoreCase = true) }
        ?: fail(404, "invite_invalid", "Приглашение не найдено. Проверьте код.")
    if (inv.used || inv.expiresAt < now) fail(410, "invite_expired", "Приглашение уже использовано или истекло. Попросите новое.")
    return inv
}

fun StubServer.authRoutes() {
    route("POST", "/auth/login", Gate.NONE) {
        val req = body<LoginRequest>()
        val login = req.login.trim()
        if (login.isEmpty() || req.password.isEmpty()) fail(400, "validation", "Введите логин и пароль.")
        state.throttle(login, now)
        // The first row of a login is its main location.
        val u = state.users.firstOrNull { it.isActive && it.login.equals(login, ignoreCase = true) && it.password == req.password }
            ?: run { state.failedLogin(login, now); fail(401, "invalid_credentials", "Неверный логин или пароль.") }
        ok(state.signIn(u, req.device, now))
    }
    route("POST", "/auth/refresh", Gate.NONE) {
        val s = state.sessionByRefresh(body<RefreshRequest>().refreshToken, now)?.takeIf { !it.platform && state.user(it.subjectId).isActive }
            ?: fail(401, "unauthorized", "Сессия завершена. Войдите снова.")
        ok(state.issue(s, now).bundle(state.user(s.subjectId)))
    }
    route("GET", "/auth/me", Gate.USER) {
        val u = user; val t = tenant
        ok(CurrentContext(
            now, ContextUser(u.id, u.name, u.role),
            ContextTenant(t.id, t.name, t.city, t.plan, t.reviewsUrl, t.reviewsEnabled, t.startedOn, t.trialEndsAt, t.paidUntil, t.dayStart),
            permissions(u, t), state.billing(t, now),
            // Both recognitions have endpoints here (speech is parsed for real, the photo is a stand-in), on while the wash has a limit.
            ContextCapabilities(photoRecognition = t.recognitionLimit > 0, speechRecognition = t.recognitionLimit > 0),
        ))
    }
    route("POST", "/auth/logout", Gate.USER) { state.revoke(session!!); mutated() }
    route("GET", "/auth/locations", Gate.USER) {
        ownerOnly()
        val rows = state.users.filter { it.isOwner && it.isActive && it.login.equals(user.login, ignoreCase = true) }
        ok(LocationsResponse(rows.mapIndexed { i, row ->
            val t = state.tenant(row.tenantId); val b = state.billing(t, now); val today = state.day(t, now)
            val todays = state.ordersOn(t, today)
            Location(t.id, t.name, t.city, t.id == tenant.id, i == 0, b.canRead, b.reason, t.paidUntil, t.trialEndsAt,
                LocationToday(state.paidRevenue(todays), todays.size),
                LocationMonth(state.paidRevenue(state.ordersOn(t, today.withDayOfMonth(1), today))))
        }, now))
    }
    route("POST", "/auth/switch", Gate.USER) {
        ownerOnly()
        val req = body<SwitchLocationRequest>()
        val target = state.users.firstOrNull { it.isOwner && it.isActive && it.tenantId == req.tenantId && it.login.equals(user.login, ignoreCase = true) }
            ?: fail(403, "forbidden", "Эта мойка вам недоступна.")
        val bundle = state.signIn(target, req.device, now)
        state.revoke(session!!)
        ok(bundle)
    }
    route("POST", "/auth/invite/preview", Gate.NONE) {
        val inv = state.findInvite(body<InvitePreviewRequest>().invite, now)
        ok(InvitePreview(inv.kind, state.tenant(inv.tenantId).name, inv.name, inv.canSeeFinance, inv.canManageStaff, inv.canExport, inv.expiresAt))
    }
    route("POST", "/auth/invite/accept", Gate.NONE) {
        val req = body<AcceptInviteRequest>()
        val inv = state.findInvite(req.invite, now)
        val login = req.login.trim()
        if (login.length < 3) invalid("login", "Логин — не короче 3 символов.")
        if (req.password.length < 8) invalid("password", "Пароль — не короче 8 символов.")
        if (state.users.any { it.id != inv.userId && it.login.equals(login, ignoreCase = true) }) fail(409, "login_taken", "Этот логин уже занят.")
        val u = if (inv.kind == "reset") {
            state.user(inv.userId!!).also { state.revokeAll(it.id) }
        } else {
            val t = state.tenant(inv.tenantId)
            val u = User(newId(), t.id, name = inv.name, canSeeFinance = inv.canSeeFinance, canManageStaff = inv.canManageStaff, canExport = inv.canExport)
            val roleId = t.roles.firstOrNull { !it.takesCars && it.isActive }?.id
            // The admin's staff row has the login's id: the app finds itself in the roster by its user id.
            t.employees += Employee(u.id, inv.name, payType = "salary", roleId = roleId, userId = u.id).also { u.employeeId = it.id }
            state.users += u
            u
        }
        u.login = login; u.password = req.password; u.isActive = true
        inv.used = true
        ok(state.signIn(u, req.device, now))
    }
    route("POST", "/account/delete", Gate.USER) {
        val b = body<DeleteAccountBody>(); val u = user; val t = tenant
        if (b.password != u.password) fail(403, "invalid_password", "Неверный пароль.")
        if (u.isOwner && b.washName?.trim() != t.name) invalid("washName", "Название мойки не совпадает.")
        val gone = if (u.isOwner) state.users.filter { it.tenantId == t.id } else listOf(u)
        gone.forEach { it.isActive = false; state.revokeAll(it.id) }
        val at = now.plus(java.time.Duration.ofDays(30))
        if (u.isOwner) t.deletionAt = at
        ok(DeleteAccountResponse(if (u.isOwner) "tenant" else "user", at, now))
    }
    route("POST", "/push/devices", Gate.USER) {
        val b = body<PushDeviceBody>()
        state.pushDevices[user.id + "|" + b.deviceId] = b
        mutated()
    }
    route("GET", "/auth/devices", Gate.USER) {
        val u = user
        ok(DevicesResponse(state.sessionsOf(u.id, now).groupBy { it.deviceId }.map { (id, list) ->
            val last = list.maxBy { it.seenAt }
            DeviceItem(id, last.deviceName.ifBlank { "Устройство" }, last.seenAt, (u.id + "|" + id) in state.pushDevices)
        }.sortedByDescending { it.lastSeenAt }, now))
    }
    route("DELETE", "/auth/devices/{id}", Gate.USER) {
        val id = param("id")
        state.sessionsOf(user.id, now).filter { it.deviceId == id }.ifEmpty { notFound("устройство") }.forEach(state::revoke)
        state.pushDevices.remove(user.id + "|" + id)
        mutated()
    }
    route("DELETE", "/push/devices/{deviceId}", Gate.USER) { state.pushDevices.remove(user.id + "|" + param("deviceId")); mutated() }
}

fun StubServer.platformRoutes() {
    fun Session.platformBundle(op: Operator) = PlatformTokenBundle(access, refresh, PlatformAdminBody(op.id, op.login, op.name), accessExp, refreshExp)
    route("POST", "/auth/login", Gate.NONE, "platform") {
        val req = body<LoginRequest>()
        state.throttle("platform:" + req.login.trim(), now)
        val op = state.operators.firstOrNull { it.login.equals(req.login.trim(), ignoreCase = true) && it.password == req.password }
            ?: run { state.failedLogin("platform:" + req.login.trim(), now); fail(401, "invalid_credentials", "Неверный логин или пароль.") }
        ok(state.issue(Session(true, op.id, req.device.id), now).platformBundle(op))
    }
    route("POST", "/auth/refresh", Gate.NONE, "platform") {
        val s = state.sessionByRefresh(body<RefreshRequest>().refreshToken, now)?.takeIf { it.platform }
            ?: fail(401, "unauthorized", "Платформенная сессия истекла. Войдите снова.")
        ok(state.issue(s, now).platformBundle(state.operators.first { it.id == s.subjectId }))
    }
    route("POST", "/auth/logout", Gate.PLATFORM, "platform") { state.revoke(session!!); mutated() }
    route("DELETE", "/devices/{deviceId}", Gate.PLATFORM, "platform") { mutated() }
    platformTenantRoutes()
}
