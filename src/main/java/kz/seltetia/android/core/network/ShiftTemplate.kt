/*
 * Serializable shift template whose sort and isActive fall back to 0 and true when absent.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShiftTemplate(
    val id: String,
    val name: String,
    val startsAt: String,
    val endsAt: String,
    val sort: Int = 0,
    val isActive: Boolean = true,
) {
    /**
     * Keeps the first five characters of each time, so "09:00:00" and "18:00:00" give
     * "09:00–18:00".
     */
    val hours: String get() = "${startsAt.take(5)}–${endsAt.take(5)}"
}
