/*
 * Wraps a list of visits for serialization; a missing items field decodes as an empty list.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerVisitsResponse(
    val items: List<CustomerVisit> = emptyList(),
)
