package kz.seltetia.android.feature.ops

import kotlin.comparisons.compareValues
import kz.seltetia.android.core.network.PricingClass

/**
 * Casts both arguments to PricingClass; any other element type throws ClassCastException.
 */
class PricingClassSortComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as PricingClass).sort, (b as PricingClass).sort)
}
