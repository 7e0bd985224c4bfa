package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable
import kz.seltetia.android.core.model.Period

/**
 * Window of a shift as `{from, fromTime, to, toTime}` date and time strings.
 */
@Serializable
data class ShiftWindowPeriod(
    val from: String,
    val fromTime: String,
    val to: String,
    val toTime: String,
) {
    /** The same window as a report [Period]. */
    val report: Period
        get() = Period(from = from, to = to, fromTime = fromTime, toTime = toTime)
}
