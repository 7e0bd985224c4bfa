/*
 * Serializable pair of a Long revenue and an Int count of cars.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class LocationToday(val revenue: Long, val cars: Int)
