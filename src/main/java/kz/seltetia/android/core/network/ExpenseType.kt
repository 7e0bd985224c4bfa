/*
 * Maps raw expense-type strings to enum values with display titles, falling back to UNKNOWN for
 * unrecognised input.
 */
package kz.seltetia.android.core.network

enum class ExpenseType(val raw: String, val title: String) {
    FIXED("fixed", "Постоянный"),
    VARIABLE("variable", "Переменный"),
    UNKNOWN("unknown", "Неизвестно"),
    ;

    companion object {
        /**
         * Leaves out UNKNOWN, so only the real types are listed.
         */
        val known: List<ExpenseType> = listOf(FIXED, VARIABLE)

        /**
         * Matching is exact and case-sensitive, so "Fixed" or null both give UNKNOWN.
         */
        fun from(raw: String?): ExpenseType =
            when (raw) {
                FIXED.raw -> FIXED
                VARIABLE.raw -> VARIABLE
                else -> UNKNOWN
            }
    }
}
