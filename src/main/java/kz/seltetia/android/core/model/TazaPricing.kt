/*
 * Computes discounts and order totals on whole amounts. orderTotal subtracts discountAmount from
 * the subtotal unless the order is a rewash. Percent discounts go through applyPercentBasisPoints,
 * where the value counts in basis points, so 10 000 means the whole amount.
 */
package kz.seltetia.android.core.model

import kotlin.math.max
import kotlin.math.min

object TazaPricing {
    fun discountAmount(
        subtotal: Long,
        type: TazaDiscountKind,
        value: Int,
    ): Long {
        // A zero or negative subtotal or value yields no discount for every kind.
        if (subtotal <= 0L || value <= 0) return 0L

        val discount =
            when (type) {
                TazaDiscountKind.NONE -> 0L
                TazaDiscountKind.AMOUNT -> value.toLong()
                TazaDiscountKind.PERCENT -> applyPercentBasisPoints(subtotal, value)
            }

        // Caps the discount at the subtotal, so AMOUNT 5 000 on a subtotal of 3 000 gives 3 000
        // and the total never goes negative.
        return min(subtotal, max(0L, discount))
    }

    fun orderTotal(
        subtotal: Long,
        discountType: TazaDiscountKind = TazaDiscountKind.NONE,
        discountValue: Int = 0,
        isRewash: Boolean = false,
    ): Long {
        // A rewash costs nothing, whatever discount is passed.
        if (isRewash) return 0L
        return max(0L, subtotal - discountAmount(subtotal, discountType, discountValue))
    }

    // Splits the amount into whole and remainder parts of 10 000 to limit overflow; the remainder rounds half up.
    fun applyPercentBasisPoints(
        amount: Long,
        basisPoints: Int,
    ): Long {
        if (amount <= 0L || basisPoints <= 0) return 0L

        val rate = basisPoints.toLong()
        val tenThousands = amount / 10_000L
        // Returns Long.MAX_VALUE instead of overflowing, and discountAmount then clamps it to the
        // subtotal.
        if (tenThousands > Long.MAX_VALUE / rate) return Long.MAX_VALUE

        // For example, 12 345 at 1 500 basis points gives 1 × 1 500 + (2 345 × 1 500 + 5 000) / 10
        // 000 = 1 500 + 352 = 1 852, which rounds up from 1 851.75.
        return tenThousands * rate + ((amount % 10_000L) * rate + 5_000L) / 10_000L
    }
}
