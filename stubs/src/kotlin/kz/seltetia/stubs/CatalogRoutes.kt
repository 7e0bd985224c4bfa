// Local replacement of the app's backend (written from the client's calls): pricing, customers and wash settings.
package kz.seltetia.stubs

import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.TazaPlate
import kz.seltetia.android.core.network.*

fun name(raw: String, max: Int = 80) = raw.trim().also { if (it.isEmpty() || it.length > max) invalid("name", "Название — от 1 до $max символов.") }

fun StubServer.catalogRoutes() {
    // ── pricing ──
    route("GET", "/pricing", Gate.READ) { val t = tenant; ok(PricingResponse(t.classes.sortedBy { it.sort }, t.services.sortedBy { it.sort }, t.prices, now)) }
    route("POST", "/pricing/classes", Gate.WRITE) {
        val t = tenant; val c = PricingClass(newId(), name(body<NameBody>().name), (t.classes.maxOfOrNull { it.sort } ?: 0) + 1)
        t.classes += c
        created(c.id)
    }
    route("POST", "/pricing/services", Gate.WRITE) {
        val t = tenant; val b = body<ServiceBody>(); val n = name(b.name)
        if (b.priceType !in setOf("fixed", "from", "manual")) invalid("priceType", "Неизвестный тип цены.")
        val old = b.id?.let { id -> t.services.firstOrNull { it.id == id } ?: notFound("услуга") }
        val s = old?.copy(name = n, priceType = b.priceType, note = b.note?.takeIf { it.isNotBlank() })
            ?: PricingService(newId(), n, b.priceType, b.note?.takeIf { it.isNotBlank() }, (t.services.maxOfOrNull { it.sort } ?: 0) + 1)
        t.services = t.services.filter { it.id != s.id } + s
        created(s.id)
    }
    route("PATCH", "/pricing/services/{id}", Gate.WRITE) {
        val t = tenant; val active = body<ActivityBody>().isActive
        t.services = t.services.update(param("id"), "услуга", { it.id }) { it.copy(isActive = active) }
        mutated()
    }
    route("PUT", "/pricing/prices", Gate.WRITE) {
        val t = tenant; val b = body<PriceBody>()
        if (t.services.none { it.id == b.serviceId } || t.classes.none { it.id == b.classId }) notFound("услуга или класс")
        if (b.price < 0) invalid("price", "Цена не может быть меньше нуля.")
        t.prices = t.prices.filter { it.serviceId != b.serviceId || it.classId != b.classId } + CatalogPrice(b.serviceId, b.classId, b.price)
        mutated()
    }
    // ── customers: visits, revenue and plates come from orders with the customer's phone ──
    route("GET", "/customers", Gate.READ) {
        val t = tenant; val q = query["q"]?.trim().orEmpty()
        val byPhone = state.liveOrders(t).filter { it.feed.customerPhone != null }.groupBy { it.feed.customerPhone!! }
        val all = t.customers.map { c ->
            val list = byPhone[c.phone].orEmpty()
            Customer(c.id, c.name, c.phone, c.notes, c.discountType, c.discountValue, c.isActive, false, list.size, state.paidRevenue(list),
                list.maxOfOrNull { it.feed.performedAt }, list.mapNotNull { it.feed.plate }.distinct())
        }.filter { c ->
            val digits = q.filter(Char::isDigit)
            q.isEmpty() || c.name.contains(q, ignoreCase = true) || (digits.length >= 3 && c.phone.orEmpty().contains(digits)) ||
                c.plates.any { it.contains(TazaPlate.normalize(q)) }
        }.sortedByDescending { it.lastVisitAt }
        ok(CustomerListResponse(all.take(100), all.size > 100, now))
    }
    route("POST", "/customers", Gate.WRITE) {
        val t = tenant; val b = body<CustomerBody>(); val n = name(b.name)
        val phone = b.phone?.takeIf { it.isNotBlank() }?.let { TazaPhone.normalize(it) ?: invalid("phone", "Телефон в формате +7 XXX XXX XX XX.") }
        val c = b.id?.let { id -> t.customers.firstOrNull { it.id == id } ?: notFound("клиент") }
        if (phone != null && t.customers.any { it.phone == phone && it !== c }) fail(409, "conflict", "Клиент с этим телефоном уже есть.")
        val row = c ?: Client(newId(), n).also { t.customers += it }
        row.name = n; row.phone = phone; row.notes = b.notes?.takeIf { it.isNotBlank() }
        if (user.isOwner && b.discountType != null) {
            if (b.discountType !in setOf("none", "amount", "percent")) invalid("discountType", "Неизвестный тип скидки.")
            row.discountType = b.discountType!!; row.discountValue = if (b.discountType == "none") 0 else b.discountValue ?: 0
        }
        created(row.id)
    }
    route("GET", "/customers/{id}", Gate.READ) {
        val t = tenant; val c = t.customers.firstOrNull { it.id == param("id") } ?: notFound("клиент")
        val list = state.liveOrders(t).filter { c.phone != null && it.feed.customerPhone == c.phone }
        ok(Customer(c.id, c.name, c.phone, c.notes, c.discountType, c.discountValue, c.isActive, false, list.size, state.paidRevenue(list),
            list.maxOfOrNull { it.feed.performedAt }, list.mapNotNull { it.feed.plate }.distinct()))
    }
    route("GET", "/customers/{id}/visits", Gate.READ) {
        val t = tenant; val c = t.customers.firstOrNull { it.id == param("id") } ?: notFound("клиент")
        ok(CustomerVisitsResponse(state.liveOrders(t).filter { c.phone != null && it.feed.customerPhone == c.phone }
            .sortedByDescending { it.feed.performedAt }.map { CustomerVisit(it.feed.id, it.feed.performedAt, it.feed.total, it.feed.status, it.feed.plate) }))
    }
    route("PATCH", "/customers/{id}/active", Gate.WRITE) {
        val c = tenant.customers.firstOrNull { it.id == param("id") } ?: notFound("клиент")
        c.isActive = body<ActivityBody>().isActive
        mutated()
    }
    // ── settings ──
    route("GET", "/settings", Gate.READ) {
        val t = tenant; val b = state.billing(t, now)
        val night = t.active().firstOrNull { it.endsAt.take(5) <= it.startsAt.take(5) }
        ok(SettingsResponse(
            SettingsTenant(t.id, t.name, t.city, t.plan, t.telegramConnected, t.reviewsUrl, t.reviewsEnabled, t.trialEndsAt, t.paidUntil,
                t.adminSeesFinance, t.adminManagesStaff, t.adminCanExport, t.payFreePromo, t.payRewash, t.dayStart,
                night?.let { kz.seltetia.android.core.model.BusinessDate.minutes(it.endsAt.take(5)) }),
            SettingsBilling(b.canRead, b.canWrite, b.reason, b.trialDaysLeft, b.dataPurgeAt),
            t.expenseTemplates.count { it.isActive }, state.recognition(t, now), now,
        ))
    }
    route("PATCH", "/settings/wash", Gate.WRITE) {
        ownerOnly(); val t = tenant; val b = body<WashBody>()
        t.name = name(b.name); t.city = b.city?.trim()?.ifEmpty { null }; t.reviewsUrl = b.reviewsUrl?.trim()?.ifEmpty { null }; t.reviewsEnabled = b.reviewsEnabled
        mutated()
    }
    route("PATCH", "/settings/permissions", Gate.WRITE) {
        ownerOnly(); val t = tenant; val b = body<TenantPermissionsBody>()
        t.adminSeesFinance = b.adminSeesFinance; t.adminManagesStaff = b.adminManagesStaff; t.adminCanExport = b.adminCanExport
        mutated()
    }
    route("PATCH", "/settings/day-start", Gate.WRITE) {
        ownerOnly(); val v = body<DayStartBody>().dayStart
        if (v !in 0..1439) invalid("dayStart", "Начало дня — от 00:00 до 23:59.")
        tenant.dayStart = v
        mutated()
    }
    route("PATCH", "/settings/free-washes", Gate.WRITE) {
        ownerOnly(); val b = body<FreeWashesBody>(); tenant.payFreePromo = b.payFreePromo; tenant.payRewash = b.payRewash
        mutated()
    }
    route("GET", "/settings/payment-methods", Gate.READ) { ownerOnly(); ok(PaymentMethodsResponse(tenant.paymentMethods.sortedBy { it.sort }, now)) }
    route("POST", "/settings/payment-methods", Gate.WRITE) {
        ownerOnly(); val t = tenant; val b = body<PaymentMethodBody>()
        val m = PaymentMethodItem(newId(), name(b.name, 40), b.isActive, (t.paymentMethods.maxOfOrNull { it.sort } ?: 0) + 1)
        t.paymentMethods += m
        created(m.id)
    }
    route("PATCH", "/settings/payment-methods/{id}", Gate.WRITE) {
        ownerOnly(); val t = tenant; val b = body<PaymentMethodBody>()
        t.paymentMethods = t.paymentMethods.update(param("id"), "способ оплаты", { it.id }) { it.copy(name = name(b.name, 40), isActive = b.isActive) }
        mutated()
    }
    route("DELETE", "/settings/payment-methods/{id}", Gate.WRITE) {
        ownerOnly(); val t = tenant
        t.paymentMethods = t.paymentMethods.update(param("id"), "способ оплаты", { it.id }) { it }.filter { it.id != param("id") }
        mutated()
    }
}
