/*
 * Wraps closed periods; a missing items field decodes as an empty list.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ClosedPeriodsResponse(
    val items: List<ClosedPeriod> = emptyList(),
)
