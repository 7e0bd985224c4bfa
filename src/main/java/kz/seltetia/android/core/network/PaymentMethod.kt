/*
 * Maps raw payment-method strings to enum constants, each of which carries a display title.
 */
package kz.seltetia.android.core.network

enum class PaymentMethod(val raw: String, val title: String) {
    CASH("cash", "Наличные"),
    KASPI("kaspi", "Kaspi перевод"),
    CARD("card", "Карта / Безнал"),
    OTHER("other", "Свой способ"),
    UNKNOWN("unknown", "Неизвестно");

    companion object {
        val known: List<PaymentMethod> = listOf(CASH, KASPI, CARD)
        /**
         * Null gives null, and any other string with no match gives UNKNOWN: "kaspi" gives KASPI,
         * while "bank" and even "unknown" give UNKNOWN.
         */
        fun from(raw: String?): PaymentMethod? =
            raw?.let { r -> (known + OTHER).firstOrNull { it.raw == r } ?: UNKNOWN }
    }
}
