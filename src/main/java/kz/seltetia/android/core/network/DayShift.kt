/*
 * Serializable record of one business-day shift, with Instant fields handled by InstantSerializer,
 * defaults for absent fields, and two flags derived from status.
 */
package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DayShift(
    val id: String? = null,
    val templateId: String? = null,
    val templateName: String? = null,
    val businessDate: String,
    val plannedHours: String? = null,
    @Serializable(InstantSerializer::class) val startsAt: Instant,
    @Serializable(InstantSerializer::class) val closedAt: Instant? = null,
    val status: String,
    val reconciled: Boolean = true,
    val orderCount: Int = 0,
    val revenue: Long? = null,
    val diff: Long? = null,
    val paidOut: Long? = null,
    val people: Int = 0,
) {
    /**
     * A null id makes a shift upcoming whatever its status, so status "open" with no id is both
     * upcoming and open.
     */
    val isUpcoming: Boolean get() = status == "upcoming" || id == null
    val isOpen: Boolean get() = status == "open"
}
