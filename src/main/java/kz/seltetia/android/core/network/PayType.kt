/*
 * Maps raw pay type strings to enum constants, each of which also carries a display title.
 */
package kz.seltetia.android.core.network

/**
 * Тип оплаты: `percent` | `salary`; всё остальное — `UNKNOWN`.
 */
enum class PayType(val raw: String, val title: String) {
    PERCENT("percent", "Процент"),
    SALARY("salary", "Оклад"),
    UNKNOWN("unknown", "Неизвестно"),
    ;

    companion object {
        val known: List<PayType> = listOf(PERCENT, SALARY)

        /**
         * Matching is exact and case-sensitive, so null or "PERCENT" yields UNKNOWN.
         */
        fun from(raw: String?): PayType = known.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
