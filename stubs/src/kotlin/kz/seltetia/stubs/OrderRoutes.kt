// Local replacement of the app's backend (written from the client's calls): catalog bootstrap, order feed and offline sync.
package kz.seltetia.stubs

import java.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.TazaPlate
import kz.seltetia.android.core.network.*
import kz.seltetia.android.feature.intake.PhotoRecognitionBody

/** A spoken plate once its words are joined: 123ABC02 (digits, letters, region) or A123BCD. */
private val PLATE = Regex("\\d{3}\\p{L}{2,3}\\d{2}|\\p{L}\\d{3}\\p{L}{2,3}")

/** Staff who take cars: active people whose role takes cars, or who have no role and no login. */
fun Tenant.washers() = employees.filter { e ->
    e.isActive && (e.roleId?.let { id -> roles.firstOrNull { it.id == id }?.takesCars } ?: (e.userId == null))
}

fun State.catalog(t: Tenant, u: User): Catalog {
    val vehicles = liveOrders(t).filter { !it.feed.plate.isNullOrBlank() }.sortedBy { it.feed.performedAt }
        .groupBy { TazaPlate.normalize(it.feed.plate!!) }.map { (plate, list) ->
            val last = list.last()
            CatalogVehicle(plate, list.lastNotNullOf { it.feed.brand }, last.classId, list.size, last.feed.total,
                last.items.mapNotNull { it.serviceId }, list.lastNotNullOf { it.feed.customerPhone })
        }
    return Catalog(
        t.id, u.id, null,
        t.classes.filter { it.isActive }.sortedBy { it.sort }.map { CatalogClass(it.id, it.name, it.sort) },
        t.services.filter { it.isActive }.sortedBy { it.sort }.map { CatalogService(it.id, it.name, it.priceType, it.sort, it.note) },
        t.prices,
        t.washers().map { CatalogEmployee(it.id, it.name) },
        openShift(t)?.members?.toList(),
        vehicles,
        t.customers.filter { it.isActive && it.phone != null }.map { CatalogCustomer(it.name, it.phone!!, it.discountType, it.discountValue) },
        t.paymentMethods.filter { it.isActive }.sortedBy { it.sort },
    )
}

private fun <T, R : Any> List<T>.lastNotNullOf(pick: (T) -> R?): R? = asReversed().firstNotNullOfOrNull(pick)

/** Stores one queued order; returns the reason shown to the cashier when it is refused. A known clientUuid is accepted again without a copy. */
fun State.accept(t: Tenant, u: User, o: OrderInput, now: Instant): String? {
    if (orders.any { it.tenantId == t.id && it.feed.clientUuid == o.clientUuid }) return null
    val cls = o.classId?.let { id -> t.classes.firstOrNull { it.id == id } ?: return "Класс машины не найден в прайсе." }
    val emp = o.employeeId?.let { id -> t.employees.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: return "Мойщик не найден." }
    val services = o.items.mapNotNull { i -> i.serviceId?.let { id -> t.services.firstOrNull { it.id == id } ?: return "Услуга не найдена в прайсе." } }
    if (o.status !in setOf("accepted", "in_progress", "ready", "paid")) return "Неизвестный статус заказа."
    if (closedOn(t, day(t, o.performedAt))) return "Месяц закрыт: заказы за него больше не принимаются."
    val method = o.paymentMethodId?.let { id -> t.paymentMethods.firstOrNull { it.id == id } ?: return "Способ оплаты не найден." }
    val phone = TazaPhone.normalize(o.customerPhone)
    val client = phone?.let { p ->
        t.customers.firstOrNull { it.phone == p }
            ?: Client(newId(), o.customerName?.takeIf { it.isNotBlank() } ?: p, p).also { t.customers += it }
    }
    val feed = FeedOrder(
        id = newId(), clientUuid = o.clientUuid, plate = o.plate?.let(TazaPlate::normalize), brand = o.brand,
        className = cls?.name, employeeId = emp?.id, employeeName = emp?.name, paymentMethod = o.paymentMethod,
        customerName = o.customerName ?: client?.name, customerPhone = phone ?: o.customerPhone,
        total = if (o.isRewash) 0 else o.total, isRewash = o.isRewash, status = o.status, performedAt = o.performedAt,
        paidAt = if (o.status == "paid") o.performedAt else null, createdAt = now, comment = o.comment, source = o.source,
        payments = o.payments, serviceNames = services.map { it.name }, paymentMethodId = method?.id, paymentMethodName = method?.name,
    )
    val shift = shifts.firstOrNull { it.tenantId == t.id && it.openedAt <= o.performedAt && (it.closedAt?.let { c -> c > o.performedAt } ?: true) }
    orders += Order(t.id, feed, cls?.id, o.items, shift?.id, u.id)
    return null
}

/** Today's recognitions of the wash and its daily limit, as the settings show them. */
fun State.recognition(t: Tenant, now: Instant) = SettingsRecognition(t.recognitionLimit > 0, recognitions[t.id + "|" + day(t, now)] ?: 0, t.recognitionLimit)

/** Counts one recognition against the wash's daily limit; refused once the limit is used up. */
fun Call.recognized() {
    val t = tenant
    if (state.recognition(t, now).used >= t.recognitionLimit) fail(429, "recognition_limit", "Лимит распознаваний на сегодня исчерпан — введите номер вручную.")
    state.recognitions.merge(t.id + "|" + state.day(t, now), 1, Int::plus)
}

fun StubServer.orderRoutes() {
    route("GET", "/bootstrap", Gate.READ) {
        val catalog = state.catalog(tenant, user)
        val content = json.encodeToString(catalog)
        tagged(content, json.encodeToString(BootstrapResponse(hash(content), now, catalog)))
    }
    route("GET", "/orders", Gate.READ) {
        val day = BusinessDate.date(query["day"].orEmpty()) ?: invalid("day", "Укажите день в формате ГГГГ-ММ-ДД.")
        val all = state.orders.filter {
            it.tenantId == tenant.id && (query["deleted"] == "1" || it.feed.deletedAt == null) && state.day(tenant, it.feed.performedAt) == day
        }.sortedByDescending { it.feed.performedAt }
        val from = query["cursor"]?.toIntOrNull() ?: 0
        val items = all.drop(from).take(100).map { it.feed }
        val next = (from + 100).takeIf { it < all.size }?.toString()
        tagged(json.encodeToString(items) + next, json.encodeToString(OrderListResponse(items, next, now)))
    }
    route("POST", "/orders/{id}/status", Gate.WRITE) {
        val t = tenant; val o = state.liveOrders(t).firstOrNull { it.feed.id == param("id") } ?: notFound("заказ")
        val b = body<OrderStatusBody>(); val steps = listOf("accepted", "in_progress", "ready", "paid")
        val from = steps.indexOf(o.feed.status); val to = steps.indexOf(b.next)
        if (to < 0) invalid("next", "Неизвестный статус заказа.")
        if (to < from && !(user.isOwner && o.feed.status == "paid" && b.next == "ready")) fail(409, "conflict", "Заказ уже дальше этого статуса.")
        state.checkOpen(t, state.day(t, o.feed.performedAt))
        val method = b.paymentMethodId?.let { id -> t.paymentMethods.firstOrNull { it.id == id } ?: notFound("способ оплаты") }
        val f = o.feed; val paid = b.next == "paid"
        o.feed = f.copy(status = b.next, startedAt = f.startedAt ?: now.takeIf { b.next == "in_progress" },
            finishedAt = f.finishedAt ?: now.takeIf { to >= 2 },
            paidAt = now.takeIf { paid }, paymentMethod = if (paid) b.paymentMethod else f.paymentMethod, payments = if (paid) b.payments else f.payments,
            paymentMethodId = if (paid) method?.id else f.paymentMethodId, paymentMethodName = if (paid) method?.name else f.paymentMethodName)
        mutated()
    }
    // Reading a plate from a photo is beyond this replacement: the draft comes back empty, marked "unavailable".
    route("POST", "/recognition/photo", Gate.WRITE) { body<PhotoRecognitionBody>(); recognized(); ok(RecognitionDraft(via = "unavailable", serverTime = now)) }
    route("POST", "/recognition/speech", Gate.WRITE) {
        val b = body<SpeechRecognitionBody>(); recognized(); val text = b.text.lowercase()
        val words = b.text.split(Regex("[\\s,.;:!?]+")).filter { it.isNotEmpty() }
        val plate = (3 downTo 1).firstNotNullOfOrNull { n -> words.windowed(n).map { it.joinToString("") }.firstOrNull(PLATE::matches) }
        val brand = b.brands.orEmpty().filter { it.isNotBlank() && it.lowercase() in text }.maxByOrNull { it.length }
        val cls = b.classes.filter { it.name.isNotBlank() && it.name.lowercase() in text }.maxByOrNull { it.name.length }
        ok(RecognitionDraft(plate?.let(TazaPlate::normalize), brand, cls?.id, listOf(plate, brand, cls).count { it != null } / 3.0, "text", now))
    }
    route("POST", "/orders/sync", Gate.WRITE) {
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<RejectedOrder>()
        val list = runCatching { json.parseToJsonElement(raw).jsonObject.getValue("orders").jsonArray }
            .getOrElse { fail(400, "validation", "Некорректный пакет заказов.") }
        list.forEach { el ->
            val id = ((el as? JsonObject)?.get("clientUuid") as? JsonPrimitive)?.contentOrNull ?: return@forEach
            val order = runCatching { json.decodeFromJsonElement<OrderInput>(el) }.getOrNull()
            val reason = if (order == null) "Заказ повреждён и не может быть принят." else state.accept(tenant, user, order, now)
            if (reason == null) accepted += id else rejected += RejectedOrder(id, reason)
        }
        ok(OrderSyncResponse(SyncScope(tenant.id, user.id), now, accepted, rejected))
    }
}
