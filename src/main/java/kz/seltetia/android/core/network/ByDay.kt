/*
 * Serializable per-date totals, where a missing revenue or order count decodes as zero.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ByDay(
    val date: String,
    val revenue: Long = 0,
    val orderCount: Int = 0,
)
