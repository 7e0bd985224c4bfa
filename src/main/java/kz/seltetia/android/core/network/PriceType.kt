package kz.seltetia.android.core.network

/**
 * Forward-compatible enum that decodes unknown server values to [UNKNOWN] instead of
 * throwing.
 */
enum class PriceType(val raw: String, val title: String) {
    FIXED("fixed", "Фиксированная"),
    FROM("from", "От"),
    MANUAL("manual", "Вручную при приёме"),
    UNKNOWN("unknown", "Тип цены не поддерживается этой версией приложения"),
    ;

    companion object {
        /**
         * Lists only selectable types, leaving UNKNOWN out so it never appears as a choice.
         */
        val known: List<PriceType> = listOf(FIXED, FROM, MANUAL)

        /**
         * Null or any unrecognized raw value maps to UNKNOWN; UNKNOWN itself is excluded from the
         * search, so "unknown" also decodes to UNKNOWN.
         */
        fun from(raw: String?): PriceType = known.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
