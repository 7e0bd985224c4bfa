/*
 * Orders pricing services by ascending sort value, and compareValues puts any null sort first.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.network.PricingService

class PricingServiceSortComparator : Comparator<PricingService> {
    override fun compare(left: PricingService, right: PricingService): Int =
        compareValues(left.sort, right.sort)
}
