package kz.seltetia.android.core.network

/**
 * raw is the wire value and title is the label shown. UNKNOWN catches server values this app does
 * not recognise.
 */
enum class DiscountType(val raw: String, val title: String) {
    NONE("none", "Без скидки"),
    AMOUNT("amount", "Сумма"),
    PERCENT("percent", "Процент"),
    UNKNOWN("unknown", "Неизвестно"),
    ;

    val isKnown: Boolean get() = this != UNKNOWN

    companion object {
        /** UNKNOWN is left out, so pickers offer only real types. */
        val known: List<DiscountType> = listOf(NONE, AMOUNT, PERCENT)

        /** Null or any unrecognised value maps to UNKNOWN. */
        fun from(raw: String?): DiscountType = known.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
