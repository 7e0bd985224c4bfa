// Local replacement of the app's backend (written from the client's calls): export of the wash's data to xlsx and import from it.
package kz.seltetia.stubs

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import kz.seltetia.android.core.network.*
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.dhatim.fastexcel.reader.Row

private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** One sheet: a header row, then [rows]; numbers stay numbers, the rest is text. */
private fun Workbook.sheet(name: String, head: List<String>, rows: List<List<Any?>>) {
    val ws = newWorksheet(name)
    (listOf(head) + rows).forEachIndexed { r, row ->
        row.forEachIndexed { c, v -> if (v is Number) ws.value(r, c, v) else if (v != null) ws.value(r, c, v.toString()) }
    }
}

private fun ReadableWorkbook.rows(name: String): List<Row> = findSheet(name).map { it.read().drop(1) }.orElse(emptyList())
private fun Row.s(i: Int): String? = getCellText(i).trim().ifEmpty { null }
private fun Row.n(i: Int): Long = s(i)?.toBigDecimal()?.toLong() ?: 0

/** The bytes of the multipart/form-data part called [name]. */
fun Call.part(name: String): ByteArray {
    val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
    if (boundary.isNullOrEmpty()) fail(400, "validation", "Ожидается multipart/form-data.")
    val head = Regex("""\bname="?${Regex.escape(name)}"?(;|\s)""")
    return String(bytes, Charsets.ISO_8859_1).split("--$boundary").firstNotNullOfOrNull { p ->
        if ("\r\n\r\n" !in p || !head.containsMatchIn(p.substringBefore("\r\n\r\n") + "\n")) null
        else p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    } ?: invalid(name, "Файл не передан.")
}

fun StubServer.exchangeRoutes() {
    // Export works without a paid subscription, for the owner and for staff allowed to export.
    route("GET", "/export", Gate.USER) {
        val t = tenant
        if (!permissions(user, t).canExport) fail(403, "forbidden", "Нет права выгружать данные.")
        val orders = state.liveOrders(t).sortedBy { it.feed.performedAt }
        val cars = orders.filter { !it.feed.plate.isNullOrBlank() }.groupBy { it.feed.plate!! }.map { it.value.last().feed }
        val out = ByteArrayOutputStream()
        Workbook(out, "stubs", "1.0").apply {
            sheet("Классы", listOf("Код", "Название", "Порядок"), t.classes.map { listOf(it.id, it.name, it.sort) })
            sheet("Услуги", listOf("Код", "Название", "Тип цены", "Примечание", "Порядок"),
                t.services.map { listOf(it.id, it.name, it.priceType, it.note, it.sort) })
            sheet("Цены", listOf("Класс", "Услуга", "Цена"), t.prices.map { listOf(it.classId, it.serviceId, it.price) })
            sheet("Сотрудники", listOf("Код", "Имя", "Телефон", "Оплата"), t.employees.map { listOf(it.id, it.name, it.phone, it.payType) })
            // A car per plate with its last customer; customers without a car follow with an empty plate.
            sheet("Машины клиентов", listOf("Номер", "Марка", "Клиент", "Телефон", "Скидка", "Размер скидки"),
                cars.map { f -> val c = t.customers.firstOrNull { it.phone != null && it.phone == f.customerPhone }
                    listOf(f.plate, f.brand, c?.name ?: f.customerName, f.customerPhone, c?.discountType, c?.discountValue)
                } + t.customers.filter { c -> cars.none { it.customerPhone == c.phone } }
                    .map { listOf(null, null, it.name, it.phone, it.discountType, it.discountValue) })
            sheet("Заказы", listOf("Время", "Номер", "Марка", "Класс", "Мойщик", "Клиент", "Телефон", "Услуги (код=цена=кол-во)",
                "Сумма", "Статус", "Оплата", "Комментарий", "Перемойка"), orders.map { o -> val f = o.feed
                listOf(f.performedAt, f.plate, f.brand, o.classId, f.employeeId, f.customerName, f.customerPhone,
                    o.items.joinToString(" ") { "${it.serviceId.orEmpty()}=${it.price}=${it.qty}" }, f.total, f.status, f.paymentMethod,
                    f.comment, if (f.isRewash) "да" else null) })
            sheet("Авансы", listOf("Сотрудник", "Вид", "Дата", "Сумма", "Комментарий"),
                state.money.filter { it.tenantId == t.id && it.kind in setOf("advance", "repayment") }
                    .map { listOf(it.employeeId, it.kind, it.date, it.amount, it.comment) })
            sheet("Расходы", listOf("Категория", "Тип", "Дата", "Сумма", "Комментарий"),
                t.expenses.map { listOf(it.category, it.expenseType, it.date, it.amount, it.comment) })
            finish()
        }
        val file = URLEncoder.encode("${t.name} ${state.day(t, now)}.xlsx", "UTF-8").replace("+", "%20")
        Reply(200, null, mapOf("Content-Type" to XLSX, "Content-Disposition" to "attachment; filename*=UTF-8''$file"), out.toByteArray())
    }
    // Import adds the file's rows to the wash; codes in the file are mapped to this wash's ids (a same-named class,
    // service or person is reused). A row that can't be read is skipped, and the checks then show the gap.
    route("POST", "/import", Gate.WRITE) {
        ownerOnly(); val t = tenant
        val wb = runCatching { ReadableWorkbook(part("file").inputStream()) }.getOrElse { invalid("file", "Это не файл Excel (.xlsx).") }
        val ids = HashMap<String, String>()
        fun ref(code: String?) = code?.let { ids[it] ?: it }
        fun <T> each(sheet: String, read: (Row) -> T): List<T> = wb.rows(sheet).mapNotNull { runCatching { read(it) }.getOrNull() }
        val classes = each("Классы") { r ->
            val n = name(r.s(1)!!)
            ids[r.s(0)!!] = (t.classes.firstOrNull { it.name == n } ?: PricingClass(newId(), n, r.n(2).toInt()).also { t.classes += it }).id
        }
        val services = each("Услуги") { r ->
            val n = name(r.s(1)!!)
            ids[r.s(0)!!] = (t.services.firstOrNull { it.name == n }
                ?: PricingService(newId(), n, r.s(2) ?: "fixed", r.s(3), r.n(4).toInt()).also { t.services += it }).id
        }
        val prices = each("Цены") { r ->
            val c = t.classes.first { it.id == ref(r.s(0)) }; val s = t.services.first { it.id == ref(r.s(1)) }
            t.prices = t.prices.filter { it.classId != c.id || it.serviceId != s.id } + CatalogPrice(s.id, c.id, r.n(2))
        }
        val employees = each("Сотрудники") { r ->
            val n = name(r.s(1)!!)
            ids[r.s(0)!!] = (t.employees.firstOrNull { it.name == n } ?: Employee(newId(), n, r.s(2), r.s(3) ?: "percent").also { t.employees += it }).id
        }
        val vehicles = each("Машины клиентов") { r ->
            val phone = r.s(3)
            if (phone != null && t.customers.none { it.phone == phone })
                t.customers += Client(newId(), r.s(2) ?: phone, phone, discountType = r.s(4) ?: "none", discountValue = r.n(5).toInt())
        }
        val orderRows = wb.rows("Заказы")
        val made = each("Заказы") { r ->
            val cls = r.s(3)?.let { code -> t.classes.first { it.id == ref(code) } }
            val emp = r.s(4)?.let { code -> t.employees.first { it.id == ref(code) } }
            val items = r.s(7).orEmpty().split(' ').filter { it.isNotEmpty() }.map { item ->
                val (s, price, qty) = item.split('=')
                OrderItemInput(s.ifEmpty { null }?.let { code -> t.services.first { it.id == ref(code) }.id }, price.toLong(), qty.toInt())
            }
            val at = Instant.parse(r.s(0)); val status = r.s(9) ?: "paid"
            val f = FeedOrder(newId(), newId(), r.s(1), r.s(2), cls?.name, emp?.id, emp?.name, r.s(10), r.s(5), r.s(6), r.n(8),
                r.s(12) != null, status, at, paidAt = at.takeIf { status == "paid" }, createdAt = now, comment = r.s(11),
                serviceNames = items.mapNotNull { i -> t.services.firstOrNull { it.id == i.serviceId }?.name })
            state.orders += Order(t.id, f, cls?.id, items, null, user.id)
            f.id
        }
        val money = each("Авансы") { r ->
            val e = t.employees.first { it.id == ref(r.s(0)) }
            Money(newId(), t.id, e.id, r.s(1)!!, LocalDate.parse(r.s(2)), r.n(3), r.s(4)).also { state.money += it }.id
        }
        val expenses = each("Расходы") { r ->
            val type = r.s(1) ?: "variable"; val c = t.category(null, r.s(0)!!, type)
            Expense(newId(), c.id, c.name, r.n(3), LocalDate.parse(r.s(2)).toString(), r.s(4), type).also { t.expenses += it }.id
        }
        // Checks: what the file holds against what this wash now stores for the imported rows.
        fun sum(sheet: String, col: Int, pick: (Row) -> Boolean = { true }) =
            wb.rows(sheet).filter(pick).sumOf { it.s(col)?.toBigDecimalOrNull()?.toLong() ?: 0 }
        fun check(label: String, expected: Long, actual: Long) = ImportCheck(label, expected, actual, expected == actual)
        val stored = state.orders.filter { it.tenantId == t.id && it.feed.id in made }
        // Totals set by hand: imported orders (rewashes aside, which are free) whose sum is not that of their service lines.
        val manual = stored.count { o -> !o.feed.isRewash && o.feed.total != o.items.sumOf { it.price * it.qty } }
        ok(ImportReport(classes.size, services.size, prices.size, employees.size, vehicles.size, made.size, money.size, expenses.size, manual, listOf(
            check("Заказы", orderRows.size.toLong(), stored.size.toLong()),
            check("Выручка", sum("Заказы", 8) { (it.s(9) ?: "paid") == "paid" }, state.paidRevenue(stored)),
            check("Авансы", sum("Авансы", 3), state.money.filter { it.id in money }.sumOf { it.amount }),
            check("Расходы", sum("Расходы", 3), t.expenses.filter { it.id in expenses }.sumOf { it.amount }),
        )))
    }
}
