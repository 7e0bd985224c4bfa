package kz.seltetia.android.feature.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period

/**
 * Loads the owner summary for today. The six reports run in parallel and are published together as
 * one Loaded state.
 */
private suspend fun loadOwnerHome(
    today: String,
    model: AppViewModel,
    earliestDay: String,
    selectedWeek: MutableState<String?>,
    summaryState: MutableState<Loadable<OwnerSummary>>,
    dayStart: Int,
) {
    if (DemoData.isEnabled) {
        val demo = DemoData.summary
        // Keeps a week the user already chose; the default only fills an empty selection.
        selectedWeek.value = selectedWeek.value ?: demo.defaultSelectedWeek
        summaryState.value = Loadable.Loaded(demo)
        return
    }
    val key = "owner:${today}"
    // Seeds the state from model.primed under the same key that cacheResponse writes below.
    summaryState.value = model.primed(key, summaryState.value)
    val monthRange = OwnerSummary.clampPeriod(
        Period(from = OwnerSummary.firstOfMonth(today), to = today),
        earliestDay,
    )
    val prevRange = OwnerSummary.previousMonthToDate(today)
    // The chart spans from the start of the previous period up to today.
    val chartRange = OwnerSummary.clampPeriod(
        Period(from = prevRange.from, to = today),
        earliestDay,
    )
    try {
        // coroutineScope cancels the remaining requests if any one fails and rethrows that error
        // into the catch below.
        val summary = coroutineScope {
            val dayD = async { model.rangeReport(Period(from = today, to = today)) }
            val monthD = async { model.rangeReport(monthRange) }
            val prevD = async { model.rangeReport(prevRange) }
            val chartD = async { model.rangeReport(chartRange) }
            val shiftsD = async { model.shifts() }
            val ofDayD = async { model.ofDay(today) }

            val ofDay = ofDayD.await()
            val report = dayD.await()
            val monthReport = monthD.await().report
            val chartSeries = chartD.await().report
            val previousRevenue = prevD.await().report.revenue
            val shiftsResp = shiftsD.await()
            val cashDiff = OwnerSummary.cashDiff(shifts = shiftsResp, today = today, dayStart = dayStart)

            OwnerSummary(
                today = today,
                report = report,
                monthReport = monthReport,
                monthRange = monthRange,
                chartSeries = chartSeries,
                chartRange = chartRange,
                previousRevenue = previousRevenue,
                cashDiff = cashDiff,
                multiShifts = ofDay?.takeIf { it.multiShift }?.shifts.orEmpty(),
                salaryPaidOut = ofDay?.paidOut ?: 0L,
                paydays = ofDay?.paydays.orEmpty(),
            )
        }
        if (key != "owner:${today}") return
        model.cacheResponse(key, summary)
        selectedWeek.value = selectedWeek.value ?: summary.defaultSelectedWeek
        summaryState.value = Loadable.Loaded(summary)
    } catch (error: Throwable) {
        // A null or empty message from handle ends the load without changing the state.
        val text = model.handle(error) ?: return
        if (text.isEmpty()) return
        // A load that has nothing to show becomes Failed; data already on screen stays, with a
        // warning banner.
        if (summaryState.value.valueOrNull == null) {
            summaryState.value = Loadable.Failed(text)
        } else {
            model.show(text, BannerTone.WARNING)
        }
    }
}
