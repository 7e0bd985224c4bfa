package kz.seltetia.android.feature.locations

import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.cars
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.Location

/** Rules for the owner's locations: where the entry shows, what a card says. */
object TazaLocations {
    /** The «Точки» entry: owners only, unless the backend has said it has no locations. */
    fun showsEntry(isOwner: Boolean, locationsSupport: LocationsSupport): Boolean =
        isOwner && locationsSupport != LocationsSupport.UNSUPPORTED

    /** The switcher on the owner's home: only with more than one location. */
    fun showsSwitcher(isOwner: Boolean, locations: List<Location>?): Boolean =
        isOwner && (locations?.size ?: 0) > 1

    /** A 404 or 403 means the backend has no locations for this account; other failures say nothing. */
    fun supportAfter(e: Throwable): LocationsSupport? {
        // A structured problem's status is used first and a transport error's status second; any
        // other throwable gives no status and so null.
        val status = (e as? ApiError.Problem)?.problem?.status ?: (e as? ApiError.Transport)?.status
        // Null means the support state is left as it was, so a timeout never hides the entry.
        return if (status == 404 || status == 403) LocationsSupport.UNSUPPORTED else null
    }

    /** «Сегодня 12 500 ₸ · 8 машин · месяц 310 000 ₸». */
    fun figures(location: Location): String =
        "Сегодня ${MoneyText.format(location.today.revenue)} · ${cars(location.today.cars)} · " +
            "месяц ${MoneyText.format(location.month.revenue)}"

    /**
     * Null when access is fine but no paid-until date is known, so the card shows no status line.
     */
    fun status(location: Location): LocationStatus? = when {
        // Checked first, so a disabled location that also can't be read still reads as disabled.
        location.reason == "disabled" -> LocationStatus.Disabled
        // An expired location and one that can't be read both count as unpaid.
        location.reason == "expired" || !location.canRead -> LocationStatus.NeedsPayment
        else -> location.paidUntil?.let { LocationStatus.PaidUntil(it) }
    }

    /**
     * Exhaustive over the sealed interface, so a new status must get its text here.
     */
    fun statusText(status: LocationStatus): String = when (status) {
        LocationStatus.Disabled -> "Точка выключена"
        LocationStatus.NeedsPayment -> "Доступ не оплачен"
        is LocationStatus.PaidUntil -> "Оплачено до ${BusinessDate.human(status.date)}"
    }
}
