/*
 * Converts percentages between basis-point integers and text with a decimal comma: format drops
 * trailing zeros, and parsePercent accepts comma or dot and rejects out-of-range input.
 */
package kz.seltetia.android.core.model

import java.util.Locale
import kotlin.ranges.IntRange

/** Percent values stored as basis points (1% = 100), written with a decimal comma. */
object BasisPoints {
    fun format(value: Int): String {
        val sign = if (value < 0) "-" else ""
        val a = Math.abs(value)
        val whole = a / 100
        val frac = a % 100
        if (frac == 0) return "$sign$whole"
        // For example, 1250 gives "12,5", 1205 gives "12,05" and 1200 gives "12".
        val dec = if (frac % 10 == 0) (frac / 10).toString() else
            String.format(Locale.US, "%02d", frac)
        return "$sign$whole,$dec"
    }

    fun parsePercent(input: String, range: IntRange = 0..10_000): Int? {
        val raw = input.trim().replace("%", "").replace(',', '.')
        if (raw.isEmpty()) return null
        val parts = raw.split(".")
        if (parts.size > 2) return null
        val whole = parts[0]
        if (whole.isEmpty() || !whole.all(Char::isDigit)) return null
        val wN = whole.toIntOrNull() ?: return null
        var dN = 0
        if (parts.size == 2) {
            val frac = parts[1]
            if (frac.length > 2 || !frac.all(Char::isDigit)) return null
            // Pads one fraction digit to hundredths, so "12,5" yields 50 and 1250 basis points in
            // total.
            dN = frac.padEnd(2, '0').toIntOrNull() ?: return null
        }
        // The sum is built in Long so the check below can catch overflow before narrowing to Int.
        val bp = wN.toLong() * 100 + dN
        if (bp > Int.MAX_VALUE) return null
        val v = bp.toInt()
        return if (v in range) v else null
    }
}
