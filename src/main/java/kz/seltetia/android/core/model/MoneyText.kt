package kz.seltetia.android.core.model

// Деньги на этом участке — целые тенге и никаких копеек: держим в Long.

object MoneyText {
    // Неразрывный пробел: иначе разряды разъезжаются по строкам мелкого экрана.
    const val GROUPING = '\u00A0'

    /** 15000L → «15 000 ₸». Отрицательные — через знак минуса. */
    fun format(value: Long): String {
        // A minus sign is prepended, and the digits are formatted from the absolute value.
        val sign = if (value < 0) "−" else ""
        val digits = kotlin.math.abs(value).toString()
        val groups = StringBuilder()
        for (i in digits.indices) {
            // A separator goes before each digit that starts a group of three counted from the
            // right: 1234567 becomes 1 234 567.
            if (i > 0 && (digits.length - i) % 3 == 0) groups.append(GROUPING)
            groups.append(digits[i])
        }
        return "$sign$groups ₸"
    }
}
