/*
 * Serializable opening and closing times of a shift.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftSchedule(
    val opensAt: String,
    val closesAt: String
) {
    /**
     * Compares the strings lexically: closes "06:00" is before opens "22:00", so this gives true,
     * and equal times also count as crossing.
     */
    val crossesMidnight: Boolean get() = closesAt <= opensAt
}
