/*
 * Serializable body with one required integer, dayStart, which has no default.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DayStartBody(
    val dayStart: Int,
)
