package kz.seltetia.android.feature.locations

import java.time.Instant

/** Access state of one location, as its card shows it. */
sealed interface LocationStatus {
    /**
     * Shown for a location that is disabled, whatever else it reports.
     */
    data object Disabled : LocationStatus
    data object NeedsPayment : LocationStatus
    /**
     * Used only when the location is readable and has a known paid-until date.
     */
    data class PaidUntil(val date: Instant) : LocationStatus
}
