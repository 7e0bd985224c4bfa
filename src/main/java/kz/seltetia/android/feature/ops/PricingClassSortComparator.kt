/*
 * Orders pricing classes by ascending sort value, and compareValues puts any null sort first.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.network.PricingClass

class PricingClassSortComparator : Comparator<PricingClass> {
    override fun compare(left: PricingClass, right: PricingClass): Int =
        compareValues(left.sort, right.sort)
}
