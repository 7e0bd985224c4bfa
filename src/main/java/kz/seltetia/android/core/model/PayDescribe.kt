package kz.seltetia.android.core.model

import java.math.BigDecimal
import kz.seltetia.android.core.network.PayScheme
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.StaffPayment
import kz.seltetia.android.core.network.StaffRole

// Как описать одну схему зарплаты человеческим текстом.

object PayDescribe {
    /** Краткое описание схемы; ставки по шаблонам смен — с именами шаблонов. */
    fun schemeSummary(scheme: PayScheme, templates: List<ShiftTemplate> = emptyList()): String {
        val parts = mutableListOf<String>()
        if (scheme.salary != 0L) parts += "оклад ${MoneyText.format(scheme.salary)}/мес"
        // Таблица по шаблонам перебивает общую ставку, только если хоть один шаблон
        // в неё реально попал. Иначе — одна общая ставка за смену.
        val fromTable = templates.filter { it.id in scheme.shiftPayByTemplate }
        if (fromTable.isNotEmpty()) {
            // Once any template has its own rate, every template is listed, and those without one
            // show the general shiftPay.
            templates.forEach { tpl ->
                (scheme.shiftPayByTemplate[tpl.id] ?: scheme.shiftPay).takeIf { it != 0L }?.let {
                    parts += "${tpl.name.lowercase()}: ${MoneyText.format(it)} за смену"
                }
            }
        } else if (scheme.shiftPay != 0L) {
            parts += "${MoneyText.format(scheme.shiftPay)} за смену"
        }
        if (scheme.percentBp != 0) parts += "${formatPercentBp(scheme.percentBp)} от своих машин"
        if (scheme.shiftPercentBp != 0) parts += "${formatPercentBp(scheme.shiftPercentBp)} от кассы смены"
        if (scheme.bonuses.isNotEmpty()) parts += "премий: ${scheme.bonuses.size}"
        if (parts.isEmpty()) return SCHEME_NONE
        return parts.joinToString(" · ")
    }

    /** Строка человека в табеле: источник + действующая схема. */
    fun personLine(payment: StaffPayment): String {
        val prefix = when (payment.source) {
            "personal" -> "личная оплата: "
            "role" -> "по роли: "
            else -> ""
        }
        val since = payment.since?.let { " · с ${dayShort(it)}" } ?: ""
        return "$prefix${payment.text}$since"
    }

    /** Оплата не задана: у строки нет источника. */
    fun isMissing(payment: StaffPayment) = payment.source == null

    private fun dayShort(day: String): String {
        // Expects "yyyy-MM-dd" and gives "dd.MM"; any other shape is returned unchanged.
        val p = day.split('-')
        return if (p.size == 3) "${p[2]}.${p[1]}" else day
    }

    /** Мойщик, который берёт машины, или администратор. */
    enum class Worker { WASHER, ADMIN }

    fun worker(role: StaffRole): Worker =
        if (role.takesCars) Worker.WASHER else Worker.ADMIN

    /** Админ — всегда ADMIN; без роли — мойщик; иначе решает роль. */
    fun worker(person: PayrollPerson, role: StaffRole?): Worker = when {
        // The admin flag outranks the role, even a role that takes cars.
        person.isAdmin -> Worker.ADMIN
        role == null -> Worker.WASHER
        role.takesCars -> Worker.WASHER
        else -> Worker.ADMIN
    }

    /** Действующая на сегодня схема: самая поздняя по validFrom из уже начавшихся. */
    fun current(schemes: List<PayScheme>, today: String): PayScheme? =
        schemes.filter { it.validFrom <= today }.maxByOrNull { it.validFrom }

    /** «35» → 3500. 0 значит «не задано». */
    fun percentToBp(value: String): Int {
        // Only the first comma is treated as a decimal point, so "12,5" parses as 12.5.
        val s = value.replaceFirst(',', '.').trim()
        if (s.isEmpty()) return 0
        // Принимаем только запись обычного числа.
        if (!s.matches(NUMBER)) return 0
        val v = s.toDoubleOrNull()
        // Zero, negatives, NaN and infinities all collapse to 0, which means "not set".
        if (v == null || !v.isFinite() || v <= 0) return 0
        // "35.5" gives 3550; huge values are clamped at Int.MAX_VALUE instead of overflowing.
        return Math.round(v * 100).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private val NUMBER = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")

    /** 3500 → «35». Ноль — пустое поле, а не «0%». */
    fun bpToPercent(bp: Int): String = if (bp == 0) "" else plain(bp)

    fun formatPercentBp(bp: Int): String = "${plain(bp)}%"

    // Без лишних нулей: «35», а не «35.00».
    private fun plain(bp: Int): String =
        java.math.BigDecimal.valueOf(bp.toLong(), 2).stripTrailingZeros().toPlainString()

    /** Текст для схемы, в которой ничего не задано. */
    const val SCHEME_NONE = "Оплата не задана"
}
